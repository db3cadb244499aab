/*
 * Binds one cell per day of a HorizontalCalendar. The calendar supplies the count, the date at
 * each position, the selected position and the cell width, and its HorizontalCalendarView supplies
 * colours, text sizes and the selected background. A click goes back to calendar.selectPosition,
 * which notifies the old and new positions so this adapter rebinds both. Cell width is set on
 * every bind, so a width change takes effect after the calendar's notifyDataSetChanged.
 */
package diary.plus.horizontalcalendar;

import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * One cell per day of a {@link HorizontalCalendar} (layout hc_item_calendar).
 */
class HorizontalCalendarAdapter extends RecyclerView.Adapter<HorizontalCalendarAdapter.DayViewHolder> {

    private final HorizontalCalendar calendar;

    HorizontalCalendarAdapter(HorizontalCalendar calendar) {
        this.calendar = calendar;
    }

    @NonNull
    @Override
    public DayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with the parent but without attaching, so RecyclerView supplies the layout
        // params that onBindViewHolder resizes.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hc_item_calendar, parent, false);
        DayViewHolder holder = new DayViewHolder(view);
        view.setOnClickListener(v -> {
            // The position is read at click time rather than captured here, because the holder is
            // reused for other days. It is NO_POSITION while the item is being removed or an
            // update is pending.
            int position = holder.getBindingAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // false scrolls the tapped day smoothly to the centre instead of jumping.
                calendar.selectPosition(position, false);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull DayViewHolder holder, int position) {
        HorizontalCalendarView style = calendar.getCalendarView();
        Calendar date = calendar.getDateAt(position);
        boolean selected = position == calendar.getSelectedDatePosition();
        Locale locale = Locale.getDefault();

        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        // Example: a 1080 px wide view with 5 days on screen gives cells 216 px wide.
        params.width = calendar.getItemWidth();
        holder.itemView.setLayoutParams(params);
        holder.itemView.setSelected(selected);

        // Month abbreviation on top, two-digit day of month in the middle and weekday abbreviation
        // at the bottom, all in the default locale.
        holder.textTop.setText(new SimpleDateFormat("MMM", locale).format(date.getTime()));
        holder.textMiddle.setText(new SimpleDateFormat("dd", locale).format(date.getTime()));
        holder.textBottom.setText(new SimpleDateFormat("EEE", locale).format(date.getTime()));

        // The sizes are already pixels from getDimension, so COMPLEX_UNIT_PX keeps them from being
        // scaled a second time.
        holder.textTop.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.getSizeTopText());
        holder.textMiddle.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.getSizeMiddleText());
        holder.textBottom.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.getSizeBottomText());

        holder.textTop.setTextColor(selected ? style.getColorTopTextSelected() : style.getColorTopText());
        holder.textMiddle.setTextColor(selected ? style.getColorMiddleTextSelected() : style.getColorMiddleText());
        holder.textBottom.setTextColor(selected ? style.getColorBottomTextSelected() : style.getColorBottomText());

        holder.selector.setBackgroundColor(style.getSelectorColor());
        // INVISIBLE rather than GONE keeps the selector's space, so the cell's content does not
        // shift when the selection moves.
        holder.selector.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);

        // Holders are recycled between selected and unselected days, so unselected cells get back
        // the layout's own background captured when the holder was created.
        Drawable background = holder.defaultBackground;
        Drawable selectedBackground = style.getSelectedDateBackground();
        if (selected && selectedBackground != null) {
            Drawable.ConstantState state = selectedBackground.getConstantState();
            // A selected cell gets its own mutated copy from the drawable's constant state, so
            // bounds and state set on it do not touch the drawable the view holds. The shared
            // drawable is used only when it has no constant state.
            background = state != null ? state.newDrawable().mutate() : selectedBackground;
        }
        holder.layoutContent.setBackground(background);
    }

    @Override
    public int getItemCount() {
        return calendar.getNumberOfDates();
    }

    static class DayViewHolder extends RecyclerView.ViewHolder {
        final View layoutContent;
        final TextView textTop;
        final TextView textMiddle;
        final TextView textBottom;
        final View selector;
        final Drawable defaultBackground;

        DayViewHolder(View itemView) {
            super(itemView);
            layoutContent = itemView.findViewById(R.id.hc_layoutContent);
            textTop = itemView.findViewById(R.id.hc_text_top);
            textMiddle = itemView.findViewById(R.id.hc_text_middle);
            textBottom = itemView.findViewById(R.id.hc_text_bottom);
            selector = itemView.findViewById(R.id.hc_selector);
            // Captured once from the freshly inflated layout, before any selected background can
            // replace it.
            defaultBackground = layoutContent.getBackground();
        }
    }
}
