/*
 * A grid cell for one user, built as a custom ViewGroup. A square photo fills the padded area,
 * with a status icon at its top-left, the age at its top-right, the name along the bottom, and an
 * optional progress bar in the centre. The constructor creates the children in code. onMeasure
 * sizes the whole cell from the photo, onLayout places the children from their measured sizes and
 * margins, and bind fills them from a UserProfile.
 */
package com.talbevan.meet;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbevan.meet.model.UserProfile;

public class UserGridItemView extends ViewGroup {
    private final ImageView photoView;
    private final ImageView statusIcon;
    private final TextView ageView;
    private final TextView nameView;
    private final ProgressBar progressBar;

    /**
     * This is set only by enableRatingPrefix and never cleared. It takes effect on the next bind.
     */
    private boolean showRating;

    public UserGridItemView(Context pContext) {
        this(pContext, null);
    }

    public UserGridItemView(Context pContext, AttributeSet pAttrs) {
        this(pContext, pAttrs, 0);
    }

    public UserGridItemView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
        super(pContext, pAttrs, pDefStyle);

        photoView = new ImageView(pContext);
        statusIcon = new ImageView(pContext);
        ageView = new TextView(pContext);
        nameView = new TextView(pContext);
        progressBar = new ProgressBar(pContext);

        // Gives 1 dp of padding around the cell and 3 dp of margin around each overlay.
        final int spacingPx = dpToPx(1);
        final int marginPx = dpToPx(3);

        setPadding(spacingPx, spacingPx, spacingPx, spacingPx);
        photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Every child gets MarginLayoutParams because measureChildWithMargins and onLayout cast
        // the params to that type.
        addView(photoView, new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        statusIcon.setScaleType(ImageView.ScaleType.CENTER);
        MarginLayoutParams params = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(marginPx, marginPx, marginPx, marginPx);
        addView(statusIcon, params);

        ageView.setGravity(Gravity.CENTER);
        ageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        ageView.setTextColor(0xff111111);
        ageView.setBackgroundResource(R.drawable.text_back_shape);
        ageView.setSingleLine();
        ageView.setEllipsize(TextUtils.TruncateAt.END);
        params = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(marginPx, marginPx, marginPx, marginPx);
        addView(ageView, params);

        nameView.setGravity(Gravity.CENTER);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        nameView.setTextColor(0xff111111);
        nameView.setBackgroundResource(R.drawable.text_back_shape);
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        params = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(marginPx, marginPx, marginPx, marginPx);
        addView(nameView, params);

        progressBar.setIndeterminate(true);
        progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.indeterminate));
        // The progress bar starts GONE. While it stays GONE, onMeasure and onLayout skip it, and
        // callers show it through getProgressBar.
        progressBar.setVisibility(GONE);
        addView(progressBar, new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    private int dpToPx(int pValue) {
        final float density = getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5.0, so 5 px.
        return (int) (pValue * density + 0.5);
    }

    public final ImageView getPhotoView() {
        return photoView;
    }

    public final void bind(UserProfile pUser, int pPosition) {
        pUser.getGender().applySmallAvatar(photoView);
        photoView.setTag(R.id.position_tag, pPosition);
        pUser.getOnlineStatus().showIcon(statusIcon);

        final int age = pUser.getAge();
        // An age of 0 or less shows as an empty label.
        ageView.setText(age > 0 ? Integer.toString(age) : "");

        String userName = pUser.getName();
        if (showRating) {
            // The rating comes first, followed by a space and then the name.
            userName = pUser.getRating() + " " + userName;
        }
        nameView.setText(userName);
    }

    public final ProgressBar getProgressBar() {
        return progressBar;
    }
    
    public final void enableRatingPrefix() {
        showRating = true;
    }

    @Override
    protected void onLayout(boolean pChanged, int pL, int pT, int pR, int pB) {
        final int w = pR - pL;
        final int h = pB - pT;

        // The photo sits at the padding origin at its measured size, with no margin.
        photoView.layout(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + photoView.getMeasuredWidth(), getPaddingTop() + photoView.getMeasuredHeight());

        int x0 = getPaddingLeft() + ((MarginLayoutParams) statusIcon.getLayoutParams()).leftMargin;
        int y0 = getPaddingTop() + ((MarginLayoutParams) statusIcon.getLayoutParams()).topMargin;
        statusIcon.layout(x0, y0, x0 + statusIcon.getMeasuredWidth(), y0 + statusIcon.getMeasuredHeight());

        // The age label is aligned to the right edge. For w = 100, 1 px padding, a 3 px margin and
        // a 20 px label, x0 = 100 - 1 - 3 - 20 = 76.
        x0 = w - getPaddingRight() - ((MarginLayoutParams) ageView.getLayoutParams()).rightMargin - ageView.getMeasuredWidth();
        y0 = getPaddingTop() + ((MarginLayoutParams) ageView.getLayoutParams()).topMargin;
        ageView.layout(x0, y0, x0 + ageView.getMeasuredWidth(), y0 + ageView.getMeasuredHeight());

        // The label is centred across the full width. Its measured width already excludes its
        // margins, so for w = 100 and a 98 px photo it is 92 px wide and x0 = 4.
        x0 = (w - nameView.getMeasuredWidth()) / 2;
        y0 = h - getPaddingBottom() - ((MarginLayoutParams) nameView.getLayoutParams()).bottomMargin - nameView.getMeasuredHeight();
        nameView.layout(x0, y0, x0 + nameView.getMeasuredWidth(), y0 + nameView.getMeasuredHeight());

        // When visible, the progress bar is centred over the whole cell.
        if (progressBar.getVisibility() != GONE) {
            x0 = (w - progressBar.getMeasuredWidth()) / 2;
            y0 = (h - progressBar.getMeasuredHeight()) / 2;
            progressBar.layout(x0, y0, x0 + progressBar.getMeasuredWidth(), y0 + progressBar.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(int pWidthMeasureSpec, int pHeightMeasureSpec) {
        // The photo is measured with the width spec on both axes to keep it square
        measureChildWithMargins(photoView, pWidthMeasureSpec, 0, pWidthMeasureSpec, 0);
        measureChildWithMargins(statusIcon, pWidthMeasureSpec, 0, pHeightMeasureSpec, 0);
        measureChildWithMargins(ageView, pWidthMeasureSpec, 0, pHeightMeasureSpec, 0);
        // The name is measured against the photo's exact width, so its MATCH_PARENT width becomes
        // the photo width minus both margins.
        measureChildWithMargins(nameView, MeasureSpec.makeMeasureSpec(photoView.getMeasuredWidth(), MeasureSpec.EXACTLY), 0, pHeightMeasureSpec, 0);
        if (progressBar.getVisibility() != GONE) {
            measureChildWithMargins(progressBar, pWidthMeasureSpec, 0, pHeightMeasureSpec, 0);
        }

        // Only the photo and the padding set the cell's size. With an exact width of 100 and 1 px
        // padding, the photo measures 98 by 98 and the cell measures 100 by 100.
        setMeasuredDimension(
                photoView.getMeasuredWidth() + getPaddingLeft() + getPaddingRight(),
                photoView.getMeasuredHeight() + getPaddingTop() + getPaddingBottom());
    }
}
