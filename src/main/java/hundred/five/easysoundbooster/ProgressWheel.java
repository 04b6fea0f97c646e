/*
 * Draws a ring for a level: a dark grey full circle as the rim, an orange arc over it starting at
 * the top and sweeping clockwise by the progress in degrees, and white text centred inside. Both
 * setters store their value and call invalidate, so the next onDraw repaints. Stroke width, text
 * size and ring bounds are all worked out again from the view's current size on every draw.
 */
package hundred.five.easysoundbooster;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The level wheel on the main screen: a ring whose arc spans the progress in degrees (0..360),
 * with a text at its centre.
 */
public class ProgressWheel extends View {

    /**
     * Sweep angle in degrees, passed to drawArc as it is; 180 fills half the ring. It is
     * package-private so tests can read it directly.
     */
    int progress = 0;
    private String text = "";
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setColor(Color.DKGRAY);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setColor(Color.rgb(0xEF, 0x6C, 0x00));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setText(String text) {
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Stroke is a tenth of the shorter side: a 300x200 view gets a 20 px stroke, 40 px text
        // and a ring inset 20 px on each side.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        rimPaint.setStrokeWidth(stroke);
        barPaint.setStrokeWidth(stroke);
        textPaint.setTextSize(stroke * 2);
        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        // A start of -90 puts the arc's start at twelve o'clock, and a positive sweep runs
        // clockwise.
        canvas.drawArc(bounds, -90, progress, false, barPaint);
        // The ascent is negative, so this baseline centres the glyphs vertically: for a height of
        // 200, ascent -30 and descent 8, it gives (200 + 30 - 8) / 2 = 111.
        canvas.drawText(text, getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
    }
}
