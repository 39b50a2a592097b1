/*
 * Feeds an Android list or grid with ItemGroup entries, one row per entry, each showing a
 * background image chosen by the entry's selected flag. getView inflates a row only when no
 * recycled view is given, keeps its image and text views in a ViewHolder tag, and sizes the row
 * from the parent. bindView then fills the row for each position. setSelection marks the entry at
 * an index selected, clears the rest and asks the view to redraw, while getSelected returns the
 * first selected entry.
 */
package com.pelnoRix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.xxh.syubea.R;

import java.util.ArrayList;
import java.util.List;

/// /////////////////////////////////////////////////////////////////////////
// CodeAptAdapter 类
/// /////////////////////////////////////////////////////////////////////////
public class CodeAptAdapter extends BaseAdapter {
    /**
     * Caches the two child views of an inflated row, so a recycled row needs no new findViewById
     * lookups; its static accessors take the holder to act on as an argument.
     */
    private static class ViewHolder {
        private TextView label = null;
        private ImageView icon = null;

        static TextView getLabel(ViewHolder holder) {
            return holder.label;
        }

        static ImageView getIcon(ViewHolder holder) {
            return holder.icon;
        }

        static void setLabel(ViewHolder holder, TextView label) {
            holder.label = label;
        }

        static void setIcon(ViewHolder holder, ImageView icon) {
            holder.icon = icon;
        }
    }

    private LayoutInflater inflater = null;
    private Context context = null;
    /**
     * Holds the adapter's own copy of the entries; bindView and the selection methods cast each
     * element to ItemGroup, so elements must be ItemGroup or null.
     */
    private final List items = new ArrayList();

    public CodeAptAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public CodeAptAdapter(Context context, List items) {
        this(context);
        // Copies the given entries rather than keeping the caller's list, so later changes to that
        // list do not reach the adapter; a null or empty list leaves it empty.
        synchronized (this.items) {
            this.items.clear();
            if (items != null && items.size() > 0)
                this.items.addAll(items);
        }
    }

    // Adapter抽象方法的实现函数
    public int getCount() {
        return items.size();
    }

    /**
     * Returns null for an out-of-range position instead of letting the list throw.
     */
    public Object getItem(int position) {
        if (position < 0 || position >= items.size())
            return null;
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.apt_lxcode, null);
            holder = new ViewHolder();
            holder.setIcon(holder, convertView.findViewById(R.id.lxCodeAptImg));
            holder.setLabel(holder, convertView.findViewById(R.id.lxCodeAptText));
            convertView.setTag(holder);

            // 调整尺寸
            final float w = parent.getWidth(), h = Math.min(parent.getHeight() / 7, 200);
            // Row height is a seventh of the parent's height, capped at 200 pixels: a parent 1050
            // high gives 150, and one 2100 high gives 200 rather than 300. Sizes are taken only
            // when a row is inflated, so recycled rows keep them. Text size is 30% of the row
            // height in pixels, e.g. 45 for a 150-pixel row.
            setSize(0, 0, w, h, convertView);
            setPosition(0, 0, w, h, holder.getIcon(holder));
            setPosition(0, 0, w, h, holder.getLabel(holder));
            holder.getLabel(holder).setTextSize(0, h * 0.3f);
        } else
            holder = (ViewHolder) convertView.getTag();

        bindView(position, holder);
        return convertView;
    }

    private void bindView(int position, ViewHolder holder) {
        if (position < 0 || position >= items.size())
            return;

        pelnoRix.ItemGroup item = (pelnoRix.ItemGroup) items.get(position);
        if (item == null)
            return;

        // Picks the selected or normal drawable from the entry and clears the text, so a recycled
        // row shows no label left from its earlier use.
        holder.getIcon(holder).setBackgroundResource(item.selected ? item.selId : item.norId);
        holder.getLabel(holder).setText("");
    }

    private void setSize(float left, float top, float width, float height, View view) {
        view.setLayoutParams(new AbsListView.LayoutParams((int) width, (int) height));
    }

    private void setPosition(float left, float top, float width, float height, View view) {
        ViewGroup.MarginLayoutParams params = new FrameLayout.LayoutParams((int) width, (int) height);
        params.setMargins((int) left, (int) top, 0, 0);
        view.setLayoutParams(params);
    }

    /**
     * Returns the first selected entry in list order, or null when none is selected.
     */
    public pelnoRix.ItemGroup getSelected() {
        synchronized (items) {
            for (Object o : items) {
                pelnoRix.ItemGroup item = (pelnoRix.ItemGroup) o;
                if (item != null && item.selected)
                    return item;
            }
        }
        return null;
    }

    public void setSelection(int idx) {
        synchronized (items) {
            // Sets selected only on the entry at idx and clears every other one; an idx outside
            // the list leaves all entries unselected. Null entries are skipped.
            for (int i = 0; i < items.size(); ++i) {
                pelnoRix.ItemGroup item = (pelnoRix.ItemGroup) items.get(i);
                if (item != null)
                    item.selected = (idx == i);
            }
            // Makes the list call getView again for visible rows, so their backgrounds follow the
            // new flags.
            notifyDataSetChanged();
        }
    }
}
