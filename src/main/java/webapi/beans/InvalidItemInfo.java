/*
 * One violation in the Android report, with its name, code, kind, matched content and the files
 * where it was found.
 */
package webapi.beans;

import java.util.List;

/**
 * 违规项：违规 SDK、违规内容或违规文件，以及命中的文件列表。
 */
public class InvalidItemInfo {

    /**
     * Gson writes the constant name, such as "SDK", into the type field.
     */
    public enum InvalidType {
        SDK, OTHER, NON_INVALID_ITEM
    }

    private String name;
    private int code;
    private InvalidType type;
    private String scanContent;
    private List<String> scanFiles;

    public void setName(String name) {
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setType(InvalidType type) {
        this.type = type;
    }

    public String getScanContent() {
        return scanContent;
    }

    public void setScanContent(String scanContent) {
        this.scanContent = scanContent;
    }

    public List<String> getScanFiles() {
        return scanFiles;
    }

    /**
     * The list is stored as given, and getScanFiles returns that same list.
     */
    public void setScanFiles(List<String> scanFiles) {
        this.scanFiles = scanFiles;
    }
}
