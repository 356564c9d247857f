/*
 * Outcome of signing a package or checking its signature. The identity and platform fields are
 * write-only through setters, and avidlySign has both accessors. The remaining three are public
 * fields that callers read and assign directly.
 */
package webapi;

/**
 * 签名或校验签名的结果。signedFilepath 为 null 或空表示签名失败；errorInfo 说明缺少哪种签名。
 */
public class SignerResult {

    private String pkgName;
    private String verCode;
    private String verName;
    private String platform;
    private boolean avidlySign;
    public boolean signVerified;
    public String signedFilepath;
    public String errorInfo;

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public void setVerCode(String verCode) {
        this.verCode = verCode;
    }

    public void setVerName(String verName) {
        this.verName = verName;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public boolean isAvidlySign() {
        return avidlySign;
    }

    public void setAvidlySign(boolean avidlySign) {
        this.avidlySign = avidlySign;
    }
}
