package io.lorrerel.common;

/**
 * Colours of the SDK's dialogs. Gradients are top-to-bottom colour pairs. The backgrounds are
 * dark, so the dialogs' white text stays readable.
 */
public class LorreRelAgreeBuilder {
    private int[] headerBackGradient = new int[]{0xFF2E3B55, 0xFF1E2638};
    private int[] contentBackGradient = new int[]{0xFF2A2F3A, 0xFF1F232B};
    private int[] footerBackGradient = new int[]{0xFF1F232B, 0xFF171A20};
    private int[] footerButtonGradient = new int[]{0xFF3F6BA8, 0xFF2B4C7E};
    private int footerButtonOutlineColor = 0xFF8BA8D4;

    public int[] getHeaderBackGradient() {
        return headerBackGradient;
    }

    public int[] getContentBackGradient() {
        return contentBackGradient;
    }

    public int[] getFooterBackGradient() {
        return footerBackGradient;
    }

    public int[] getFooterButtonGradient() {
        return footerButtonGradient;
    }

    public int getFooterButtonOutlineColor() {
        return footerButtonOutlineColor;
    }
}
