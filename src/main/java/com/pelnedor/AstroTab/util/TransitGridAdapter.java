/*
 * Lays out a transit-versus-natal aspect table for a GridView. The constructor pulls transit
 * planets, natal planets and transit aspects from the ZodiaCompute.Builder instance chosen by the
 * secondary flag, then sizes the grid. Row 0 holds one header cell per transit planet, column 0
 * holds one per natal planet, and the top-left cell stays blank. buildAdapterData turns every
 * position into an AspectGridItem up front, so getView only copies a prepared item into a recycled
 * cell view.
 */
package com.pelnedor.AstroTab.util;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Aspect;
import com.pelnedor.AstroTab.Script.AspectList;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.Script.PlanetList;
import com.pelnedor.AstroTab.Script.ZodiaCompute;

import java.util.ArrayList;
import java.util.List;

public class TransitGridAdapter extends BaseAdapter {
    private Context mContext;
    private boolean mForceTextHiding;
    private boolean mIsSecondary;
    private LayoutInflater mInflater;

    private AspectList Transits;
    private int mNumColumns;
    private int mNumRows;

    private PlanetList mTransitPlanets = new PlanetList();
    private PlanetList mNatalPlanets = new PlanetList();
    private List<AspectGridItem> mAdapterData = new ArrayList<AspectGridItem>();

    public TransitGridAdapter(GridView aspectGrid, boolean isSecondary, boolean forceHide) {
        mContext = aspectGrid.getContext();
        mIsSecondary = isSecondary;
        mForceTextHiding = forceHide;
        mInflater = LayoutInflater.from(aspectGrid.getContext());

        ZodiaCompute.Builder zodiacalBuilder = ZodiaCompute.Builder.getInstance(mIsSecondary);

        mTransitPlanets = zodiacalBuilder.getComputedPlanets(true);
        // If fetching natal planets throws, mNatalPlanets keeps its empty initial list, so the
        // grid has only the header row of transit planets.
        try {
            mNatalPlanets = zodiacalBuilder.getOppositeZodiaCompute().getPlanets();
        } catch (Exception e) {
            Log.e("TransitGridAdapter", "could not get natal planets");
        }
        Transits = zodiacalBuilder.getComputedTransitAspects();

        // The extra column and row hold the planet headers. For example, 10 transit and 10 natal
        // planets give an 11 by 11 grid of 121 cells.
        mNumColumns = mTransitPlanets.size() + 1;
        mNumRows = mNatalPlanets.size() + 1;

        buildAdapterData();
        aspectGrid.setNumColumns(mNumColumns);
    }

    private void buildAdapterData() {
        mAdapterData.clear();
        for (int i = 0; i < mNumColumns * mNumRows; i++) {
            AspectGridItem gridItem = new AspectGridItem();
            // The division is already integer division, so floor changes nothing. With 11 columns,
            // i = 13 gives row 1 and column 2, which pairs natal planet 0 with transit planet 1.
            int row = (int) Math.floor(i / mNumColumns);
            int column = i - (mNumColumns * row);
            gridItem.setRow(row);
            gridItem.setColumn(column);

            // Column 0 is tested before row 0, and i != 0 leaves the corner cell as a default item
            // with no bitmap or paint.
            if (column == 0 && i != 0) {
                Planet p = mNatalPlanets.get(row - 1);
                gridItem.setType(0);
                gridItem.setObject(p);
                gridItem.setIndex(row - 1);
                gridItem.setPaint(p.getPaint());
                gridItem.setBitmap(DisplayHelper.getPlanetDrawable(mContext, p));

            } else if (row == 0 && i != 0) {
                Planet p = mTransitPlanets.get(column - 1);
                gridItem.setType(0);
                gridItem.setObject(p);
                gridItem.setIndex(column - 1);
                gridItem.setPaint(p.getPaint());
                gridItem.setBitmap(DisplayHelper.getPlanetDrawable(mContext, p));

            } else if (i != 0) {
                Planet p1 = mNatalPlanets.get(row - 1);
                Planet p2 = mTransitPlanets.get(column - 1);
                // The transit planet is passed first and the natal planet second. If no aspect
                // exists, the cell stays a default, empty item.
                Aspect aspect = Transits.get(p2, p1);
                if (aspect != null) {
                    gridItem.setType(2);
                    gridItem.setObject(aspect);
                    gridItem.setIndex(Transits.indexOf(aspect));
                    gridItem.setPaint(aspect.getPaint());
                    gridItem.setAlpha(aspect.getAlpha());
                    gridItem.setBitmap(DisplayHelper.getAspectDrawable(mContext.getResources(), aspect.getAspectType()));

                }
            }
            mAdapterData.add(gridItem);
        }
    }

    /**
     * Rebuilds the items from the planet and aspect lists fetched in the constructor, so data
     * changed in the builder afterwards is not picked up here.
     */
    public void notifyDataSetChanged() {
        buildAdapterData();
        super.notifyDataSetChanged();
    }

    /**
     * @return the mNumColumns
     */
    public int getColumns() {
        return mNumColumns;
    }

    @Override
    public int getCount() {
        // Matches the number of items buildAdapterData adds, so every position has an item.
        return mNumColumns * mNumRows;
    }

    @Override
    public Object getItem(int position) {
        return mAdapterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    static class ViewHolder {
        ImageView icon;
        TextView text;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // Inflated with a null parent. The ViewHolder tag lets recycled views skip the
            // findViewById lookups.
            convertView = mInflater.inflate(R.layout.aspect_grid_item, null);
            holder = new ViewHolder();
            holder.text = (TextView) convertView.findViewById(R.id.aspectOrb);
            holder.icon = (ImageView) convertView.findViewById(R.id.aspectIcon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        AspectGridItem gridItem = mAdapterData.get(position);

        holder.icon.setImageBitmap(gridItem.getBitmap());
        // Items without paint, such as the corner or cells with no aspect, leave the icon's
        // current color filter unchanged.
        if (gridItem.getPaint() != null)
            holder.icon.setColorFilter(gridItem.getPaint().getColorFilter());
        holder.icon.setAlpha(gridItem.getAlpha());

        // Only type 2 items hold an Aspect, which makes the cast below valid. Header cells and
        // empty cells always hide the orb text.
        if (gridItem.getType() == 2) {

            // recycled views may have the orb text hidden from a previous cell
            if (mForceTextHiding) holder.text.setVisibility(View.GONE);
            else holder.text.setVisibility(View.VISIBLE);

            holder.text.setText(((Aspect) gridItem.getObject()).getOrbText(1));
        } else {
            holder.text.setVisibility(View.GONE);
        }

        return convertView;
    }

}
