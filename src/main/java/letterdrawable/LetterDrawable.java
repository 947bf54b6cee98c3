/*
 * Draws a filled oval in one color with a white, centered text over it. The Builder's flags for
 * bold and upper case are read once by the private constructor. After that, only draw's text size
 * changes: it is taken from the current bounds on every draw.
 */
package letterdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * A filled circle with a short text, such as a contact's initials, drawn in white in its middle.
 */
public class LetterDrawable extends ShapeDrawable {
    public final String text;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private LetterDrawable(Builder builder, int color, String text) {
        super(new OvalShape());
        getPaint().setColor(color);
        // The case is settled here, so the public text field already holds the upper-cased form
        // when upper case was requested.
        this.text = builder.upperCase ? text.toUpperCase() : text;
        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(builder.bold);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect bounds = getBounds();
        // The text size is half the shorter side, so 100 x 60 bounds give 30 px; it is set again
        // on each draw, so it follows bound changes.
        textPaint.setTextSize(Math.min(bounds.width(), bounds.height()) / 2f);
        // Ascent is negative and descent positive, so subtracting their half-sum lowers the
        // baseline until the glyphs' middle meets centerY; ascent -28 and descent 8 put the
        // baseline at centerY + 10.
        canvas.drawText(text, bounds.centerX(), bounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    public static final class Builder {
        boolean bold;
        boolean upperCase;

        /**
         * beginConfig and endConfig return the builder unchanged and set nothing.
         */
        public Builder beginConfig() {
            return this;
        }

        public Builder useBold() {
            bold = true;
            return this;
        }

        public Builder toUpperCase() {
            upperCase = true;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public LetterDrawable build(int color, String text) {
            return new LetterDrawable(this, color, text);
        }
    }
}
