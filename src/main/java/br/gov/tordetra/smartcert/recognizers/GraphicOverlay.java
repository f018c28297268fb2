package br.gov.tordetra.smartcert.recognizers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Drawn over the camera preview: a guide oval for the face and the current instruction. It also
 * maps image coordinates to its own: the image is scaled to cover the whole view (the parts that
 * overflow are cut off evenly on both sides) and, for a front camera, mirrored like the preview.
 */
public class GraphicOverlay extends View {

    /**
     * Share of the view's width taken by the guide oval; its height is 1.3 times its width.
     */
    private static final float GUIDE_WIDTH_RATIO = 0.7f;

    private int imageWidth;
    private int imageHeight;
    private boolean isImageFlipped;

    /**
     * Recomputed lazily after the image or the view changes size.
     */
    private boolean needUpdateTransformation = true;
    private float scaleFactor = 1.0f;
    private float postScaleWidthOffset;
    private float postScaleHeightOffset;

    private String instruction;
    private boolean isInstructionOk;

    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textBackgroundPaint = new Paint();
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF guide = new RectF();

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
                getResources().getDisplayMetrics()));
        textBackgroundPaint.setColor(0x99000000);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20,
                getResources().getDisplayMetrics()));
    }

    /**
     * Size of the images whose coordinates are translated, and whether they are shown mirrored
     * (front camera).
     */
    public void setImageSourceInfo(int imageWidth, int imageHeight, boolean isFlipped) {
        if (this.imageWidth != imageWidth || this.imageHeight != imageHeight || this.isImageFlipped != isFlipped) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.isImageFlipped = isFlipped;
            needUpdateTransformation = true;
            postInvalidate();
        }
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    /**
     * Converts a length in image pixels to view pixels.
     */
    public float scale(float imagePixel) {
        updateTransformationIfNeeded();
        return imagePixel * scaleFactor;
    }

    /**
     * Converts an x in image pixels to the view's x, mirrored for a flipped image.
     */
    public float translateX(float x) {
        updateTransformationIfNeeded();
        if (isImageFlipped) {
            return getWidth() - (scale(x) - postScaleWidthOffset);
        }
        return scale(x) - postScaleWidthOffset;
    }

    /**
     * Converts a y in image pixels to the view's y.
     */
    public float translateY(float y) {
        updateTransformationIfNeeded();
        return scale(y) - postScaleHeightOffset;
    }

    /**
     * Shows the instruction; isOk draws the guide in green instead of white. The text is also the
     * view's content description, so a screen reader can read it.
     */
    public void setInstruction(String instruction, boolean isOk) {
        this.instruction = instruction;
        this.isInstructionOk = isOk;
        setContentDescription(instruction);
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        needUpdateTransformation = true;
    }

    /**
     * Without an image size or a laid-out view the factor stays 1 and the offsets 0.
     */
    private void updateTransformationIfNeeded() {
        if (!needUpdateTransformation || imageWidth <= 0 || imageHeight <= 0 || getWidth() <= 0 || getHeight() <= 0) {
            return;
        }
        scaleFactor = Math.max((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
        postScaleWidthOffset = (imageWidth * scaleFactor - getWidth()) / 2;
        postScaleHeightOffset = (imageHeight * scaleFactor - getHeight()) / 2;
        needUpdateTransformation = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float guideWidth = getWidth() * GUIDE_WIDTH_RATIO;
        float guideHeight = Math.min(guideWidth * 1.3f, getHeight() * 0.8f);
        guide.set((getWidth() - guideWidth) / 2, (getHeight() - guideHeight) / 2,
                (getWidth() + guideWidth) / 2, (getHeight() + guideHeight) / 2);
        guidePaint.setColor(isInstructionOk ? Color.GREEN : Color.WHITE);
        canvas.drawOval(guide, guidePaint);

        if (instruction == null || instruction.isEmpty()) {
            return;
        }
        int padding = (int) (textPaint.getTextSize() / 2);
        int textWidth = Math.max(1, getWidth() - 2 * padding);
        StaticLayout layout = StaticLayout.Builder.obtain(instruction, 0, instruction.length(), textPaint, textWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).build();
        canvas.drawRect(0, 0, getWidth(), layout.getHeight() + 2 * padding, textBackgroundPaint);
        canvas.save();
        canvas.translate(padding, padding);
        layout.draw(canvas);
        canvas.restore();
    }
}
