package com.lanrefen.tools;

/**
 * One unit of a conversion: band id of maxId horizontal bands of the preview or the full output.
 */
public class ThetaConvTask implements Runnable {
    private ThetaTool tool;
    private int id;
    private int maxId;
    private boolean isThumb;

    public void setParam(ThetaTool tool, int id, int maxId, boolean isThumb) {
        this.tool = tool;
        this.id = id;
        this.maxId = maxId;
        this.isThumb = isThumb;
    }

    @Override
    public void run() {
        tool.convert(id, maxId, isThumb);
    }
}
