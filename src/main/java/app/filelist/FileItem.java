/*
 * Describes one file or linked file for the file lists. The constructors read the name, path,
 * directory flag and length from a File, classify the name into a numeric type and format a size
 * label. A link item also stores a target. When the name contains ".link", getPath uses that
 * target and getDisplayName derives its text from it. The type then drives the icon, thumbnail and
 * openable checks.
 */
package app.filelist;

import com.fiziico.r2.R;

import java.io.File;
import java.text.DecimalFormat;

import app.util.WalletUtils;

public class FileItem {
    public int size = 0;
    private boolean directory;
    private boolean link;
    private String linkTarget;
    private String name;
    private String path;
    private boolean selected;

    // Type codes: 0 folder, 1 pdf, 2 image, 3 video, 4 other, 6 office document.
    private void classifyType(String fileName) {
        // Every ".link" is removed first, so a link named report.pdf.link is typed by its pdf
        // extension; the directory check runs last and overrides any extension.
        String nameWithoutLink = fileName.replace(".link", "");
        if (nameWithoutLink.toLowerCase().endsWith(".pdf")) {
            this.type = 1;
        } else if (nameWithoutLink.toLowerCase().endsWith(".jpg")) {
            this.type = 2;
        } else if (nameWithoutLink.toLowerCase().endsWith(".jpeg")) {
            this.type = 2;
        } else if (nameWithoutLink.toLowerCase().endsWith(".gif")) {
            this.type = 2;
        } else if (nameWithoutLink.toLowerCase().endsWith(".png")) {
            this.type = 2;
        } else if (nameWithoutLink.toLowerCase().endsWith(".mp4") || nameWithoutLink.toLowerCase().endsWith(".mov") || nameWithoutLink
                .toLowerCase().endsWith(".m3u8")) {
            this.type = 3;
        } else if (nameWithoutLink.toLowerCase().endsWith(".doc") || nameWithoutLink.toLowerCase()
                .endsWith(".docx") || nameWithoutLink.toLowerCase().endsWith(".ppt") || nameWithoutLink.toLowerCase()
                .endsWith(".pptx") || nameWithoutLink.toLowerCase().endsWith(".xls") || nameWithoutLink.toLowerCase().endsWith(".xlsx")) {
            this.type = 6;
        } else {
            this.type = 4;
        }
        if (this.directory) {
            this.type = 0;
        }
    }

    public String getExtension() {
        // Splits on dots: archive.tar.gz gives gz, README gives an empty string, and .hidden gives
        // hidden.
        String[] split = this.name.toLowerCase().split("\\.");
        return split.length > 1 ? split[split.length - 1] : "";
    }

    public String getDisplayName() {
        // Both conditions must hold, so a link whose name has no ".link" still shows its own name.
        return (!this.name.contains(".link") || !isLink()) ? this.name : WalletUtils.getFileName(this.linkTarget);
    }

    public String getLinkTarget() {
        return this.linkTarget;
    }

    public String getPath() {
        return (!this.path.contains(".link") || !isLink()) ? this.path : this.linkTarget;
    }

    public String getSizeText() {
        return this.sizeLabel;
    }

    public int getIconResource() {
        // Folders and pdfs get their own icons, and video and other files share the logo. Office
        // files pick an icon by extension: anything not doc, docx, ppt or pptx, meaning xls and
        // xlsx, takes the spreadsheet icon.
        int i = this.type;
        if (i != 0) {
            if (i == 1) {
                return R.drawable.ic_pdf;
            }
            if (i == 2) {
                return R.drawable.ic_ppt;
            }
            if (i != 6) {
                return R.drawable.ixf_logo_large;
            }
            if (this.name.toLowerCase().endsWith(".doc") || this.name.toLowerCase().endsWith(".docx")) {
                return R.drawable.ic_word;
            }
            if (this.name.toLowerCase().endsWith(".ppt") || this.name.toLowerCase().endsWith(".pptx")) {
                return R.drawable.ic_ppt;
            }
            return R.drawable.ic_excel;
        }
        return R.drawable.icon_folder;
    }

    public int getThumbnailResource() {
        // Only folders and pdfs get a distinct thumbnail; every other type gets the logo.
        int i = this.type;
        if (i == 0) {
            return R.drawable.icon_folder;
        }
        if (i == 1) {
            return R.drawable.ic_pdf;
        }
        if (i != 6) {
            return R.drawable.ixf_logo_large;
        }
        if (this.name.toLowerCase().endsWith(".doc") || this.name.toLowerCase().endsWith(".docx")) {
            return R.drawable.ixf_logo_large;
        }
        if (this.name.toLowerCase().endsWith(".ppt") || this.name.toLowerCase().endsWith(".pptx")) {
            return R.drawable.ixf_logo_large;
        }
        return R.drawable.ixf_logo_large;
    }

    public int getType() {
        return this.type;
    }

    public boolean isDirectory() {
        return this.directory;
    }

    public boolean isLink() {
        return this.link;
    }

    public boolean isP2pShared() {
        return getPath().contains(">s3p2p_");
    }

    public boolean isOpenable() {
        int i = this.type;
        // Folders, pdfs, images and videos are openable; among office files only ppt and pptx are.
        if (i == 0 || i == 1 || i == 2 || i == 3) {
            return true;
        }
        if (i != 6) {
            return false;
        }
        if (this.name.toLowerCase().endsWith(".doc") || this.name.toLowerCase().endsWith(".docx")) {
            return false;
        }
        return this.name.toLowerCase().endsWith(".ppt") || this.name.toLowerCase().endsWith(".pptx");
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    private String sizeLabel;
    private int type;

    public FileItem(File file) {
        this.name = file.getName();
        this.path = file.getAbsolutePath();
        // directory must be set before classifyType, which reads it to force type 0.
        this.directory = file.isDirectory();
        this.link = false;
        classifyType(this.name);
        // Dividing bytes by 1048576 (1024 × 1024) gives megabytes to two decimals: 1572864 bytes
        // becomes "1.50 MB".
        this.sizeLabel = new DecimalFormat("0.00").format(((double) file.length()) / 1048576.0d) + " MB";
        this.size = (int) file.length();
        this.selected = false;
    }

    /**
     * Same as the plain constructor, but marks the item as a link with the given target.
     */
    public FileItem(File file, String linkTarget) {
        this.name = file.getName();
        this.path = file.getAbsolutePath();
        this.directory = file.isDirectory();
        this.linkTarget = linkTarget;
        this.link = true;
        classifyType(this.name);
        this.sizeLabel = new DecimalFormat("0.00").format(((double) file.length()) / 1048576.0d) + " MB";
        this.size = (int) file.length();
        this.selected = false;
    }
}
