/*
 * Shows one aspect in detail: its icon, its title, the planets involved, an optional graph with
 * zoom, centering and scale toggles, and a color picker. When attached, the fragment binds to
 * ZodiaComputeService and registers its own Messenger once connected. It then refreshes its views
 * whenever the service reports a recomputed primary or secondary chart, and on detach it
 * unregisters, unbinds and stops the graph. onCreateView builds the layout from the orientation
 * argument, restores the aspect and the flipped face from saved state, and wires every control. It
 * ends with refreshFragment, which also builds the color dialog that the color widget opens.
 */
package com.pelnedor.AstroTab.ui.tablet;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewSwitcher;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.pelnedor.AstroTab.R;
import com.pelnedor.AstroTab.Script.Aspect;
import com.pelnedor.AstroTab.Script.PlanetList;
import com.pelnedor.AstroTab.Script.ZodiaCompute;
import com.pelnedor.AstroTab.Services.ZodiaComputeService;
import com.pelnedor.AstroTab.ui.MainActivity;
import com.pelnedor.AstroTab.ui.SingleChoiceDialogFragment;
import com.pelnedor.AstroTab.ui.widget.AspectGraphView;
import com.pelnedor.AstroTab.ui.widget.OrderedPlanetView;
import com.pelnedor.AstroTab.util.AnimationFactory;
import com.pelnedor.AstroTab.util.AppFeatureHelper;
import com.pelnedor.AstroTab.util.DisplayHelper;
import com.pelnedor.AstroTab.util.ModeManager;
import com.pelnedor.AstroTab.util.UIUtils;

import java.lang.ref.WeakReference;

import yuku.ambilwarna.AmbilWarnaDialog;
import yuku.ambilwarna.widget.AmbilWarnaPrefWidgetView;

public class AspectDetailFragment extends Fragment{
    public static final int UNSPECIFIED = 0;
    public final static int MULTIPLANE = 1;
	public final static int PAGEVIEWER = 2;    
    private static final String ASPECT = "aspect"; 
    private static final String CURRENT_VIEW = "currentButton";
    public static final String TAG = AspectDetailFragment.class.getSimpleName();
    /**
     * Aspect being shown; it comes from arguments or saved state, is written back by
     * onSaveInstanceState, and has its color changed in place by the color dialog.
     */
    private Aspect mAspect;
    private ImageView mAspectIcon;
    private ImageButton mToDescriptionButton;
    private ImageButton mToEditionButton;
    private TextView mAspectTitle;
    private FrameLayout mGraphGroup;
    private ProgressBar mWaitDisplay;
    private ViewSwitcher mViewSwitcherButton;
    private ViewSwitcher mViewSwitcherContent;
    private ToggleButton mToggleZoomButton;
    private ToggleButton mToggleCenterButton;
    private ToggleButton mToggleScaleButton;
    private AspectGraphView mXYPlot;
    /**
     * Rebuilt on every refreshFragment with the aspect's current color; a click on the color
     * widget shows whichever instance was built last.
     */
    private AmbilWarnaDialog mAmbilWarnaDialog;
    /**
     * Read from the "secondary" argument; it selects the ZodiaCompute builder and labels the
     * service registration.
     */
    private boolean isSecondary;
    /**
     * Index of the child shown by both view switchers, kept equal by flipDisplay and saved under
     * CURRENT_VIEW.
     */
    private int currentButton;
    private AmbilWarnaPrefWidgetView mColorWidget;
    /**
     * From the "orientation" argument, defaulting to portrait; it chooses the layout regardless of
     * the device's actual orientation.
     */
    private int orientationConstrains;
    private OrderedPlanetView mOrderedPlanetView;
    private Messenger mService = null;
    /**
     * Result of bindService; it gates refreshes from service messages and decides whether onDetach
     * unregisters and unbinds.
     */
    boolean mBound;
    /**
     * Reply address handed to the service so that its notifications reach IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler(this));
    
    /**
     * Static, with a weak reference, so pending messages do not keep the fragment alive; messages
     * that arrive after it is collected are dropped.
     */
    static class IncomingHandler  extends Handler {
       private WeakReference<AspectDetailFragment> mFrag;
    	
       IncomingHandler(AspectDetailFragment aFragment) {
    	   mFrag = new WeakReference<AspectDetailFragment>(aFragment);
       }
       
       @Override
    	   public void handleMessage(Message msg) {
    	   if(mFrag != null) {
    		   AspectDetailFragment theFrag = mFrag.get();
    		   if(theFrag != null) {
    			   switch(msg.what) {
    			   // update / recompute notifications from the service
    			   case ZodiaComputeService.MSG_NOTIF_PRIMARY:
    			   case ZodiaComputeService.MSG_NOTIF_SECONDARY:
    				       // Either notification refreshes, whether this fragment shows the
    				       // primary or the secondary chart, but only while mBound is true, so
    				       // messages still queued after onDetach are ignored.
    				       if(theFrag.mBound) theFrag.refreshFragment();
    				   break;
    			  default:
    				  super.handleMessage(msg);
    				  break;
    				  }
    			  }
    		        }
    	         }     
         }
	        
    /**
     * Connection callbacks run on the main thread; mService stays null until connected, so
     * onDetach skips unregistering if the connection never came up.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
      public void onServiceConnected(ComponentName className,
                                     IBinder service) {
        mService = new Messenger(service);
        try {
            // register this fragment as a client of the service
            Message msg = Message.obtain(null, ZodiaComputeService.MSG_REGISTER_CLIENT);
            msg.replyTo = mMessenger;
            Bundle b = new Bundle();
            // The label joins the chart kind and the class name, e.g. "secondary
            // AspectDetailFragment".
            b.putString("class", (isSecondary ? "secondary" : "primary") + " " + TAG);
            msg.setData(b);
            mService.send(msg);
        } catch (RemoteException e) {
            // In this case the service has crashed before we could even do anything with it
        }
      }

      public void onServiceDisconnected(ComponentName className) {
        mService = null;
      }
    };    
	   
	/**
	 * Packs the serialized aspect, the secondary flag and the layout orientation into arguments
	 * for onCreateView; no "index" is stored, so getShownIndex returns 0 for fragments made here.
	 */
	public static AspectDetailFragment newInstance(Aspect aspect, boolean _isSecondary, int orientation) {
		AspectDetailFragment f = new AspectDetailFragment();
		Bundle args = new Bundle();
		args.putSerializable(ASPECT, aspect);
		args.putBoolean("secondary",_isSecondary);
		args.putInt("orientation", orientation);	
		f.setArguments(args);
		return f;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Intent intent = new Intent(activity,ZodiaComputeService.class);
		// BIND_AUTO_CREATE starts the service if needed; registration waits for
		// onServiceConnected.
		mBound = activity.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		if (mBound) {
		    // Unregistering comes before unbinding so the service stops addressing mMessenger; a
		    // crashed service is ignored.
		    if (mService != null) {
		        try {
		            // unregister this fragment from the service
		            Message msg = Message.obtain(null, ZodiaComputeService.MSG_UNREGISTER_CLIENT);
		            msg.replyTo = mMessenger;
		            mService.send(msg);
		        } catch (RemoteException e) {
		            // There is nothing special we need to do if the service has crashed.
		        }
		    }
		    getActivity().unbindService(mConnection);
		    // Cleared so that IncomingHandler drops any notification still queued.
		    mBound = false;
		}
		if(mXYPlot != null) mXYPlot.stop();	
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		isSecondary = getArguments().getBoolean("secondary");
		orientationConstrains = getArguments().getInt("orientation", Configuration.ORIENTATION_PORTRAIT);
		View root = null;
		// Without a container the fragment has no view; the arguments are read first, so
		// isSecondary and the orientation are set even then.
		if (container == null) {
			return null;
		}
		// Any value other than portrait falls back to the landscape layout.
		switch(orientationConstrains) {
        case Configuration.ORIENTATION_PORTRAIT:
            root = inflater.inflate(R.layout.aspect_detail_view_port_cons, container, false);
            break;
        case Configuration.ORIENTATION_LANDSCAPE:
            root = inflater.inflate(R.layout.aspect_detail_view, container, false);
            break;
        default:
            root = inflater.inflate(R.layout.aspect_detail_view, container, false);
            break;
        }

        // A recreated view reuses this instance, so the graph from the previous view, if any, is
        // stopped before mXYPlot is replaced.
        if(mXYPlot != null) mXYPlot.stop();
        findAllViewsById(root);        
        ZodiaCompute.Builder builder = ZodiaCompute.Builder.getInstance(isSecondary);
        if(ModeManager.getInstance(getActivity()).getMode() == 3) mGraphGroup.setVisibility(View.GONE);
        else mGraphGroup.setVisibility(View.VISIBLE);

        // Saved state wins over arguments, so an aspect whose color was changed keeps that color
        // when the view is recreated.
        mAspect = (Aspect) (savedInstanceState != null ? savedInstanceState : getArguments()).getSerializable(ASPECT);
        mAspectIcon.setImageBitmap(DisplayHelper.getAspectDrawable(getResources(), mAspect.getAspectType()));
        mAspectIcon.setColorFilter(mAspect.getPaint().getColorFilter());
        mAspectTitle.setText(mAspect.getFullName(getActivity()));
        mOrderedPlanetView.setType(1);
        mOrderedPlanetView.setContainer(mAspect);
        mOrderedPlanetView.showBadge(true);
        // The first list comes from this chart's builder; the opposite chart's list stays null if
        // fetching it throws, and the view then gets only the first list.
        PlanetList planets1 = builder.getComputedPlanets(true);
        PlanetList planets2 = null;
        try {
            planets2 = builder.getOppositeZodiaCompute().getPlanets();
        } catch(Exception e) {}
        mOrderedPlanetView.setPlanets(planets1, planets2, true);         
        
        // Both switchers get the same index so the buttons and the content stay on the same face.
        if (savedInstanceState != null) {
        	mAspect = (Aspect) savedInstanceState.getSerializable(ASPECT);
        	currentButton = savedInstanceState.getInt(CURRENT_VIEW);
        	mViewSwitcherButton.setDisplayedChild(currentButton);
        	mViewSwitcherContent.setDisplayedChild(currentButton);            
        }

        mToDescriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        	    flipDisplay();
            }
        });             
        
        mToEditionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
        	    flipDisplay();
            }
        });             
        
        // While a finger is on the graph, the parent pager (portrait) or both sliding menus
        // (landscape) stop taking drags, and any up, pointer-up or cancel turns them back on.
        // Returning false still lets the graph handle the event, while a touch the graph ignores
        // is consumed without changing the parents.
        mXYPlot.setOnTouchListener(new View.OnTouchListener() {
        	
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.performClick();
                if(mXYPlot.isTouchIgnored()) return true;
                if (UIUtils.isPortrait(getActivity())) {
                    ViewPager lPagerPort = (ViewPager) getActivity().findViewById(R.id.pager);
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            lPagerPort.setEnabled(false);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_CANCEL:
                            lPagerPort.setEnabled(true);
                            break;
                    }
                } else {
                    SlidingMenu lNameMenu = ((MainActivity)getActivity()).getNameSlidingMenu();
                    SlidingMenu lPageMenu = ((MainActivity)getActivity()).getPageSlidingMenu();
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                        case MotionEvent.ACTION_DOWN:
                            lNameMenu.setSlidingEnabled(false);
                            lPageMenu.setSlidingEnabled(false);
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                        case MotionEvent.ACTION_CANCEL:
                            lNameMenu.setSlidingEnabled(true);
                            lPageMenu.setSlidingEnabled(true);
                            break;
                    }
                }
                return false;
            }
        });
        
        // Zoom on passes code 0 and disables centering; zoom off falls back to the code the center
        // toggle would choose, 2 if checked and 1 if not, so unzooming restores the centering
        // choice.
        mToggleZoomButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		if(isChecked) {
        			mXYPlot.updateBoundaries(0);
        		} else {
        			if(mToggleCenterButton.isChecked()) {
                		mXYPlot.updateBoundaries(2);
        			} else {
                		mXYPlot.updateBoundaries(1);
        			}
        		}
        		mToggleCenterButton.setEnabled(!isChecked);
        	}
        });
        
        mToggleCenterButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		if(isChecked) {
            		mXYPlot.updateBoundaries(2);
        		} else {
            		mXYPlot.updateBoundaries(1);
        		}
        	}
        });
        
        // The scale toggle alternates between codes 3 and 4, apart from zoom and centering.
        mToggleScaleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        	@Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        		if(isChecked) {
            		mXYPlot.updateBoundaries(3);
        		} else {
            		mXYPlot.updateBoundaries(4);
        		}
        	}
        });
        
        // Relies on refreshFragment, called at the end of onCreateView, having already built
        // mAmbilWarnaDialog.
        mColorWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAmbilWarnaDialog.show();
            }
        });
        
        // The graph is shown and started only when an aspect exists and initGraph accepts it.
        if (mAspect != null && mXYPlot.initGraph(mAspect, 1)) {
        	mGraphGroup.setVisibility(View.VISIBLE);
            mXYPlot.start();
        } else {
        	mGraphGroup.setVisibility(View.GONE);
        }

        // Without editable planet properties, the graph and the face-flipping buttons are hidden
        // whatever the checks above decided.
        if (!AppFeatureHelper.isPlanetPropertiesEditable(getActivity())) {
            mGraphGroup.setVisibility(View.GONE);
            mViewSwitcherButton.setVisibility(View.GONE);
        }        
		mWaitDisplay.setVisibility(View.GONE);
		// Runs last, once every view is found, so the title, the color and the dialog match the
		// current aspect.
		refreshFragment();
        return root;
    }

	@Override
     public void onSaveInstanceState(Bundle outState) {
         // onCreateView reads both values back.
         outState.putInt(CURRENT_VIEW, currentButton);
         outState.putSerializable(ASPECT, mAspect);
         super.onSaveInstanceState(outState);
     }

	public int getShownIndex() {
        return getArguments().getInt("index", 0);
    }

    public boolean isSecondary() { return isSecondary; }
    
    /**
     * Animates the content flip, advances the button switcher, then sets the content to the
     * button's index; both buttons call this, one on each face.
     */
    private void flipDisplay() {
    	AnimationFactory.flipTransition(mViewSwitcherContent, AnimationFactory.FlipDirection.LEFT_RIGHT);
    	mViewSwitcherButton.showNext();
    	currentButton = mViewSwitcherButton.getDisplayedChild();
    	mViewSwitcherContent.setDisplayedChild(currentButton);            
    }
    
    private void findAllViewsById(View root) { 
        mAspectIcon = (ImageView) root.findViewById(R.id.AspectIcon);
        mAspectTitle = (TextView) root.findViewById(R.id.AspectTitle); 
        mViewSwitcherButton = (ViewSwitcher) root.findViewById(R.id.viewSwitcherButton); 
        mToDescriptionButton = (ImageButton) root.findViewById(R.id.toDescription);
        mToEditionButton = (ImageButton) root.findViewById(R.id.toEdition);
        mViewSwitcherContent = (ViewSwitcher) root.findViewById(R.id.viewSwitcherContent);  
        mOrderedPlanetView = (OrderedPlanetView) root.findViewById(R.id.orderedPlanetView);
        mGraphGroup = (FrameLayout) root.findViewById(R.id.GraphGroup);      
        mWaitDisplay = (ProgressBar) root.findViewById(R.id.waitDisplay);        
        mXYPlot = (AspectGraphView) root.findViewById(R.id.SimpleXYPlot);
        mToggleZoomButton = (ToggleButton) root.findViewById(R.id.toggleZoomButton);
        mToggleCenterButton = (ToggleButton) root.findViewById(R.id.toggleCenterButton);
        mToggleScaleButton = (ToggleButton) root.findViewById(R.id.toggleScaleButton);
        mColorWidget = (AmbilWarnaPrefWidgetView) root.findViewById(R.id.ambilWarnaPrefWidgetView);    	

    }   
    
    /**
     * Called from onCreateView and on each service notification; a NullPointerException, such as
     * one from a notification that arrives before the views exist, is logged and the refresh is
     * skipped.
     */
    public void refreshFragment() {
        try {
            mAspectTitle.setText(mAspect.getFullName(getActivity()));
            mColorWidget.setBackgroundColor(mAspect.getColor()); 
            mOrderedPlanetView.refreshView();
            // A new dialog is built each time so it opens on the aspect's current color.
            mAmbilWarnaDialog = new AmbilWarnaDialog(getActivity(), mAspect.getColor(), new AmbilWarnaDialog.OnAmbilWarnaListener() {
                @Override
                public void onCancel(AmbilWarnaDialog dialog) {

                }

                @Override
                public void onOk(AmbilWarnaDialog dialog, int color) {
                	// On OK the chosen color goes to a SingleChoiceDialogFragment and is then
                	// applied at once to the aspect and the widget; cancelling changes nothing.
                	SingleChoiceDialogFragment choiceDialog = SingleChoiceDialogFragment.newInstance(mAspect, color);
                	choiceDialog.show(getFragmentManager(), "choiceList");
                    mAspect.setColor(color);
                    mColorWidget.setBackgroundColor(color);
                }}); 
            mXYPlot.update();
        } catch (final NullPointerException e) {
            Log.w(TAG, "refresh failed : " + e);
        }             
    }
}
