package com.lanrefen.thetaconverter;

/**
 * The edition flag, the preference defaults and the working mode of one share: which mode runs,
 * how many images were shared and whether the advanced mode menu is shown.
 */
public class AppSettings {
    public static final int MODE_AUTO = 0;
    public static final int MODE_BASIC = 1;
    public static final int MODE_ANCHOR = 2;
    public static final int MODE_DECOMP = 3;
    public static final int MODE_COMP = 4;
    public static final int MODE_OBJREMOVE = 5;

    // Proフラグ: this build is not the Pro edition.
    public static final boolean isPro = false;

    public static final int jpg_q_default = 90;
    public static final boolean advanced_mode_default = false;

    private int mode = MODE_BASIC;
    private int totalImageNum;
    private boolean advancedMode = advanced_mode_default;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getTotalImageNum() {
        return totalImageNum;
    }

    public void setTotalImageNum(int totalImageNum) {
        this.totalImageNum = totalImageNum;
    }

    public boolean getIsAdvancedMode() {
        return advancedMode;
    }

    public void setAdvancedMode(boolean advancedMode) {
        this.advancedMode = advancedMode;
    }

    // Composite joins exactly two images and object removal exactly three; the others take any.
    public boolean getIsModeValid(int mode) {
        switch (mode) {
            case MODE_COMP:
                return totalImageNum == 2;
            case MODE_OBJREMOVE:
                return totalImageNum == 3;
            default:
                return true;
        }
    }

    // Whether the preview waits for the user's fine-tuning before the full conversion.
    public boolean getIsFinetune() {
        return mode != MODE_AUTO && mode != MODE_COMP;
    }

    // Anchor mode keeps the first image's correction for the images after it.
    public boolean getIsExifReadUpdate(boolean isInitImage) {
        return isInitImage || mode != MODE_ANCHOR;
    }
}
