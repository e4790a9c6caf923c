/*
 * One page of the aspect grid: a GridView whose adapter depends on the page index kept in the
 * fragment arguments, and whose cells show a toast naming the tapped planet or aspect. Index 0
 * uses AspectGridAdapter(false, false), 1 uses TransitGridAdapter(true, false) and 2 uses
 * AspectGridAdapter(true, false); any other index leaves the grid without an adapter.
 */
package com.pelnedor.AstroTab.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Aspect;
import com.pelnedor.AstroTab.Script.Planet;
import com.pelnedor.AstroTab.util.AspectGridAdapter;
import com.pelnedor.AstroTab.util.AspectGridItem;
import com.pelnedor.AstroTab.util.TransitGridAdapter;

public class AspectGridFragment extends Fragment {

	private final static String INDEX = "index";

	/**
	 * The index travels in the arguments Bundle, so it is still available when the framework
	 * recreates the fragment.
	 */
	public static AspectGridFragment newInstance(int index) {
		AspectGridFragment f = new AspectGridFragment();

		Bundle b = new Bundle();
		b.putInt(INDEX, index);
		f.setArguments(b);

		return f;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
        // save current instance state
		savedInstanceState.putInt(INDEX, getArguments().getInt(INDEX));
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = null;
		// With no container nothing is inflated and null is returned, so the fragment shows no
		// view.
		if (container != null) {
			root = inflater.inflate(R.layout.aspect_grid, null);
			final GridView gridView = (GridView) root
					.findViewById(R.id.aspectGrid);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				// Kept in the listener so a new tap cancels the previous toast instead of queuing
				// behind it.
				private Toast toast;

				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {

					// Retrieve the GridView's adapter item, and check its type
					AspectGridItem cell = (AspectGridItem) gridView
							.getAdapter().getItem(position);
					String string = "";
					// Type -1 cells do nothing; type 0 holds a Planet, while types 1 and 2 hold
					// Aspects named with two different getFullName forms; any other type shows an
					// empty toast.
					switch (cell.getType()) {
					case -1:
						return;
					case 0:
						Planet p = (Planet) cell.getObject();
						string = p.getName();
						break;
					case 1:
						Aspect a = (Aspect) cell.getObject();
						string = a.getFullName(v.getContext(), 1);
						break;
					case 2:
						Aspect a1 = (Aspect) cell.getObject();
						string = a1.getFullName(v.getContext());
						break;

					}

					if (toast != null) {
						toast.cancel();
					}
					toast = Toast.makeText(getActivity(), string,
							Toast.LENGTH_LONG);
					toast.show();
				}

			});
            int index;
            // Prefers the index saved by onSaveInstanceState, else the one in the arguments; both
            // lookups default to 0.
            if (savedInstanceState != null)
            // this is most likely this fragment is recovering from destroy
            {
                index = savedInstanceState.getInt(INDEX, 0);
            } else {
                index = getArguments().getInt(INDEX, 0);
            }

			switch (index) {
			case 0:
				AspectGridAdapter aa = new AspectGridAdapter(gridView, false,
						false);
				gridView.setAdapter(aa);
				break;
			case 1:
                TransitGridAdapter ta = new TransitGridAdapter(gridView, true,
                        false);
				gridView.setAdapter(ta);
				break;
			case 2:
				AspectGridAdapter sa = new AspectGridAdapter(gridView, true,
						false);
				gridView.setAdapter(sa);
				break;
			}
		}

		return root;
	}
}
