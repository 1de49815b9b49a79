package de.synomex.contents;

/**
 * An app of the apps tab: its installable file and the package name it installs as.
 */
public class AppContent extends Content {

    private ContentInfo file = new ContentInfo();
    private String packageName = "";

    public ContentInfo getFile() {
        return file;
    }

    public void setFile(ContentInfo file) {
        this.file = file;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
