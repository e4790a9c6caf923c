/*
 * Adapter for a square GridView showing an aspect table, with one column per computed planet and
 * mNumColumns × mNumColumns cells. buildAdapterData fills a list of AspectGridItem from the
 * planets and natal aspects of the ZodiaCompute builder chosen by isSecondary. getView draws each
 * item's bitmap, color filter and alpha, and for aspect cells also the orb text.
 * notifyDataSetChanged rebuilds the items from the same PlanetList and AspectList objects taken in
 * the constructor before the grid redraws.
 */
package com.pelnedor.AstroTab.util;

import android.content.Context;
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

public class AspectGridAdapter extends BaseAdapter {
    private PlanetList mPlanets = new PlanetList(); 
    private AspectList Aspects;
    
    private int mNumColumns;
    
    private Context mContext;
    private LayoutInflater mInflater;

    private ArrayList<AspectGridItem> mAdapterData = new ArrayList<AspectGridItem>();
    
    private boolean mIsSecondary;
    private boolean mForceTextHiding;
    
    static class ViewHolder {
        TextView text;
        ImageView icon;
    }
    
    public AspectGridAdapter(GridView aspectGrid, boolean isSecondary, boolean forceTextHiding) {
        mContext = aspectGrid.getContext();
        mIsSecondary = isSecondary;
        mForceTextHiding = forceTextHiding;

        mInflater = LayoutInflater.from(aspectGrid.getContext());

        ZodiaCompute.Builder builder = ZodiaCompute.Builder.getInstance(mIsSecondary);
        mPlanets = builder.getComputedPlanets(true);
        
        Aspects = builder.getComputedNatalAspects();
        // The column count equals the planet count; column 0 holds row labels, and column c shows
        // planet c − 1.
        mNumColumns = mPlanets.size();
        
        buildAdapterData();

        aspectGrid.setNumColumns(mNumColumns);
    }

    private void buildAdapterData() {
        mAdapterData.clear();
        
        Planet planetRow;
        Planet planetColumn;
        
        for (int i = 0; i < (mNumColumns*mNumColumns); i++) {
        	
            // Row and column
            AspectGridItem gridItem = new AspectGridItem();
            // Integer division already floors, so row is i / n and column is i % n. For example,
            // with 3 planets, i = 7 gives row 2, column 1.
            int row = (int) Math.floor(i / mNumColumns);
            int column = i - (row * mNumColumns);
            gridItem.setRow(row);
            gridItem.setColumn(column);

            
            // Column 0 shows the row's planet icon. Cell 0 is the exception and stays an UNDEFINED
            // item with no bitmap.
            if (column == 0  && i != 0){
            	
                // Planet icon
            	planetRow = mPlanets.get(row);
            	gridItem.setType(AspectGridItem.PLANET );
            	gridItem.setObject( planetRow );
            	gridItem.setIndex( row );
            	gridItem.setPaint( planetRow.getPaint() );
            	gridItem.setBitmap( DisplayHelper.getPlanetDrawable(mContext, planetRow) );
            }
            else if((column-1) == row){

                // Planet icon
            	planetRow = mPlanets.get(row);
            	gridItem.setType(AspectGridItem.PLANET );
            	gridItem.setObject( planetRow );
            	gridItem.setIndex( row );
            	gridItem.setPaint( planetRow.getPaint() );
            	gridItem.setBitmap( DisplayHelper.getPlanetDrawable(mContext, planetRow) );
            }
            else if(i != 0){
            	//Aspect icon
               	planetRow = mPlanets.get(row);
            	planetColumn = mPlanets.get(column-1);
            	Aspect aspect = Aspects.get(planetColumn , planetRow);
            	if(aspect != null){
	            	gridItem.setType(AspectGridItem.ASPECT );
	            	gridItem.setObject( aspect );
	            	// For aspect cells the index is the aspect's position in the aspect list, not
	            	// a planet row.
	            	gridItem.setIndex( Aspects.indexOf(aspect) );
	            	gridItem.setPaint( aspect.getPaint() );
	            	gridItem.setAlpha( aspect.getAlpha() );
	            	gridItem.setBitmap(DisplayHelper.getAspectDrawable(mContext.getResources(), aspect.getAspectType()) );
            	}
            }

            mAdapterData.add(gridItem);
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Rebuilding before the parent call keeps getItem and getView in step with getCount when
        // the grid redraws.
        buildAdapterData();
        super.notifyDataSetChanged();
    }
    

    public int getColumns(){
    	return mNumColumns;
    }
    
    public int getCount() {
        // Every cell is counted, empty ones included, which matches the n × n items that
        // buildAdapterData adds.
        return (mNumColumns*mNumColumns);
    }

    public Object getItem(int position) {
        return mAdapterData.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View v = convertView;
        
        if (v == null) {
        	v = mInflater.inflate(R.layout.aspect_grid_item, null);
            holder = new ViewHolder();
            holder.text = (TextView) v.findViewById(R.id.aspectOrb);
            holder.icon = (ImageView) v.findViewById(R.id.aspectIcon);
            
            
    		// The holder is stored as the tag so a recycled view can skip findViewById.
    		v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        AspectGridItem gridItem = mAdapterData.get(position);
	
        holder.icon.setImageBitmap(gridItem.getBitmap() ); 
        // TODO Make it in a cleaner way
        if(gridItem.getPaint() != null)
        	holder.icon.setColorFilter( gridItem.getPaint().getColorFilter() );
        // Alpha is set on every bind because a recycled view may carry another cell's value;
        // non-aspect items reset to 255.
        holder.icon.setAlpha( gridItem.getAlpha() );
        if(gridItem.getType() == AspectGridItem.ASPECT){
        	// Visibility is set both ways because a recycled view may have had its text hidden by
        	// an earlier cell.
        	if(mForceTextHiding){
        		holder.text.setVisibility(View.GONE);
        	} else {
        		// a recycled view may have had its text hidden
        		holder.text.setVisibility(View.VISIBLE);
        	}
        	// Only ASPECT items reach this cast, and buildAdapterData stores an Aspect as their
        	// object.
        	holder.text.setText(((Aspect) gridItem.getObject()).getOrbText(1));
        }
        else {
        	// Planet and empty cells never show text.
        	holder.text.setVisibility(View.GONE);
        }
        
        return v;
    }
    
}
