/*
 * Backs a list view of price history rows, each showing an entry's date, its formatted price and
 * an arrow comparing it with the entry after it in the list. The adapter keeps the list it is
 * given rather than a copy, so clear empties the caller's own list, and addPrices either adopts a
 * new list or appends to the current one, with both then asking the view to redraw. getView reuses
 * rows through a holder stored in each row's tag, so every field it sets must be set again on each
 * call.
 */
package com.quanedor.android.luxcarbu.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanedor.android.luxcarbu.R;
import com.quanedor.android.luxcarbu.model.PriceEntry;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class HistoPriceAdapter extends BaseAdapter
{
    Context context;
    LayoutInflater inflater;
    List<PriceEntry> prices = null;

    /**
     * Caches a row's three child views so that recycled rows skip the findViewById lookups.
     */
    private class ViewHolder
    {
        TextView date;
        TextView price;
        ImageView trend;
    }

    public HistoPriceAdapter (Context context, List<PriceEntry> prices)
    {
        this.inflater = LayoutInflater.from(context);
        this.prices = prices;
        this.context = context;
    }

    public void clear ()
    {
        if (prices != null)
        {
            prices.clear();
            notifyDataSetChanged();
        }
    }

    public void addPrices (List<PriceEntry> prices)
    {
        if (this.prices == null)
        {
            // Keeps the passed list itself, so later appends and clear also change the caller's
            // list.
            this.prices = prices;
        } else
        {
            this.prices.addAll(prices);
        }
        notifyDataSetChanged();
    }

    public int getCount ()
    {
        if (prices != null)
        {
            return prices.size();
        }
        return 0;
    }

    public Object getItem (int position)
    {
        // Throws if prices is null or position is out of range, even though getCount reports 0 for
        // a null list.
        return prices.get(position);
    }

    public long getItemId (int position)
    {
        // The position serves as the id, so an id does not stay with its entry if the list
        // changes.
        return position;
    }

    public View getView (int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.histo_prix_item, null);
            holder.date = (TextView) convertView.findViewById(R.id.txtDateHisto);
            holder.price = (TextView) convertView.findViewById(R.id.txtPrixHisto);
            holder.trend = (ImageView) convertView.findViewById(R.id.imgEvolPrix);
            convertView.setTag(holder);
        } else
        {
            holder = (ViewHolder) convertView.getTag();
        }
        // Dates show as a two-digit day, a two-digit month and a four-digit year, separated by
        // slashes.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);
        holder.date.setText(sdf.format(prices.get(position).getDate()));
        // The lblPrix string is used as a format pattern that receives the BigDecimal price.
        holder.price.setText(String.format(context.getResources().getString(R.string.lblPrix), prices.get(position).getPrice()));
        // Compare with the next (older) entry to show the price trend
        if (position + 1 < prices.size())
        {
            // A strictly higher price gets the up arrow, and an equal or lower one gets the down
            // arrow: 1.25 against 1.20 shows up, while 1.20 against 1.20 shows down.
            if (prices.get(position).getPrice().compareTo(prices.get(position + 1).getPrice()) > 0)
            {
                holder.trend.setImageResource(R.drawable.ic_up_prix);
                holder.trend.setContentDescription(context.getString(R.string.cd_img_up));
            } else
            {
                holder.trend.setImageResource(R.drawable.ic_down_prix);
                holder.trend.setContentDescription(context.getString(R.string.cd_img_down));
            }
        } else
        {
            // The oldest entry has nothing to compare with: a recycled row drops its arrow.
            holder.trend.setImageResource(R.drawable.ic_evol_inconnue);
            holder.trend.setContentDescription(null);
        }
        return convertView;
    }
}
