package com.renrorel.suaraayamhutanpikatan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/*

Ukuran gambar ditentukan dengan rasio aspek gambar dan, bila diatur, ukuran view referensi (induk).

Metode onMeasure() menyesuaikan ukuran (tinggi atau lebar, atau keduanya) untuk
mempertahankan rasio aspek asli gambar dengan memperhitungkan padding (atas, bawah, kiri, kanan).
*/

public class AspectRatioImageView extends ImageView {

    //properti ukuran yang bisa diubah 
    private final boolean adjustWidth;
    /**
     * Bit 0x01 of the first attribute sets adjustWidth and bit 0x02 sets adjustHeight. The default
     * 0 leaves both off, and 3 turns both on.
     */
    private final boolean adjustHeight;

    //referensi untuk mendapatkan ukuran (jika diperlukan)
    private final int referenceViewId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int optionFlags;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        adjustWidth = ((optionFlags = ta.getInt(R.styleable.AspectRatioImageView_adjust, 0)) & 0x01) == 0x01;
        adjustHeight = (optionFlags & 0x02) == 0x02;
        // -1 means there is no reference view.
        referenceViewId = ta.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        // Both ratios default to 1.0. If both stay at 1.0, no reference view is searched for.
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.f);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.f);
        ta.recycle();
    }

    /*
    	Kunci dari ImageView ini adalah kita menyesuaikan salah satu tinggi atau lebar (atau keduanya) 
    	dalam rangka mempertahankan aspek rasio dari gambar yang terkandung,
    	dengan memperhitungkan padding kiri / kanan / atas / bawah.

    	Bila ada view referensi, ukuran yang tersedia lebih dulu dibatasi oleh
    	widthRatio & / atau heightRatio relatif terhadap view referensi tersebut.
    */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {

        int widthSize;
        int heightSize;

        widthSize = MeasureSpec.getSize(widthSpec);
        heightSize = MeasureSpec.getSize(heightSpec);

        //sesuaikan untuk padding
        final int horizontalPadding = getPaddingLeft() + getPaddingRight();
        final int verticalPadding = getPaddingTop() + getPaddingBottom();

        // This is the space left for the image inside the padding. It can go negative when the
        // padding exceeds the given size.
        double rawWidth = widthSize - horizontalPadding;
        double rawHeight = heightSize - verticalPadding;

        // jika berlaku, batasi ukuran berdasarkan view referensi
        if ((referenceViewId != -1) && ((widthRatio != 1.0) || (heightRatio != 1.0))) {
            // Only ancestors are searched, starting at the direct parent. A view with that id
            // anywhere else in the tree is never used.
            ViewParent parent = getParent();
            View parentView;
            // berhenti di akar hierarki, yang induknya bukan View
            while (parent instanceof View) {
                parentView = (View) parent;
                int parentViewId = parentView.getId();

                //apakah kita telah mencapai view referensi
                if (parentViewId == referenceViewId) {

                    ViewGroup.LayoutParams parentLP = parentView.getLayoutParams();
                    if (parentLP != null) {

                        // A positive layout width is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so they fall back to the last measured width.
                        // Example: width 600, widthRatio 0.5 and padding 20 give 280.
                        double layoutSize = parentLP.width;
                        double referenceWidth;
                        if (layoutSize > 0)
                            referenceWidth = (layoutSize * widthRatio) - horizontalPadding;
                        else
                            referenceWidth = (parentView.getMeasuredWidth() * widthRatio) - horizontalPadding;

                        double referenceHeight;
                        layoutSize = parentLP.height;
                        if (layoutSize > 0)
                            referenceHeight = (layoutSize * heightRatio - verticalPadding);
                        else
                            referenceHeight = (parentView.getMeasuredHeight() * heightRatio) - verticalPadding;
                        // The reference can only shrink the available space, never enlarge it. A
                        // non-positive result is ignored.
                        if (referenceHeight > 0 && rawHeight > referenceHeight)
                            rawHeight = referenceHeight;
                        if (referenceWidth > 0 && rawWidth > referenceWidth)
                            rawWidth = referenceWidth;
                    }
                    // The search stops at the first matching ancestor, even when its layout params
                    // are null.
                    break;
                }
                parent = parentView.getParent();
            }

        }

        // sesuaikan ukuran dengan rasio aspek gambar
        Drawable d = getDrawable();
        if (d != null) {
            if (adjustWidth && adjustHeight) {
                //rasio aspek gambar
                double widthMultiplier = d.getIntrinsicWidth();
                double imageWidth;
                double imageHeight;
                // Drawables without an intrinsic size report -1, and in that case the specs pass
                // through unchanged.
                if (widthMultiplier > 0 && d.getIntrinsicHeight() > 0) {
                    widthMultiplier = rawWidth / widthMultiplier;

                    double heightMultiplier = rawHeight / d.getIntrinsicHeight();
                    double multiplier;
                    // The smaller factor keeps the image within both limits. Example: a 400x200
                    // image in 300x300 gives factors 0.75 and 1.5, so the size becomes 300x150
                    // before padding.
                    multiplier = Math.min(Math.abs(widthMultiplier), Math.abs(heightMultiplier));
                    // Adding 0.5 before the int cast rounds non-negative values to the nearest
                    // pixel.
                    imageWidth = d.getIntrinsicWidth() * multiplier + 0.5;
                    imageHeight = d.getIntrinsicHeight() * multiplier + 0.5;

                    widthSize = (int) (imageWidth + horizontalPadding);
                    heightSize = (int) (imageHeight + verticalPadding);

                    widthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
                    heightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
                }

            } else if (adjustWidth && d.getIntrinsicWidth() > 0) {
                // With only 0x01 set, the height follows the available width and the width spec
                // stays as given. Example: a 200x100 image and width 300 give 150.5, so 150 plus
                // vertical padding.
                double widthMultiplier = d.getIntrinsicHeight() * rawWidth / d.getIntrinsicWidth() + 0.5;
                widthSize = (int) widthMultiplier + verticalPadding;
                heightSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);

            } else if (adjustHeight && d.getIntrinsicHeight() > 0) {
                // With only 0x02 set, the width follows the available height and the height spec
                // stays as given.
                double heightMultiplier = d.getIntrinsicWidth() * rawHeight / d.getIntrinsicHeight() + 0.5;
                heightSize = (int) heightMultiplier + horizontalPadding;
                widthSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
            }
        }

        // This is always reached, so without a drawable the original specs are measured unchanged.
        super.onMeasure(widthSpec, heightSpec);

    }

}
