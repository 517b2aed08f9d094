/*
 * Fragment for the navigation drawer menu and the server sync controls. onCreateView builds the
 * menu strings from AppConfig.AppMode.current, with News added first only in Master mode, so every
 * position after it shifts by one in other modes. A row tap closes the drawer and passes the raw
 * position to the host activity, which onAttach requires to implement NavigationDrawerCallbacks.
 * The host must call setUp before opening or closing the drawer. The sync button and badge setters
 * expect onCreateView to have run.
 */
package com.dralazo.passclip.local.Activity.Default;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import app.AppConfig;
import app.AppConfig.AppMode.Mode;

import com.dralazo.passclip.local.R;
import com.dralazo.passclip.local.View.PPRBadgeView;

import java.util.ArrayList;

public class NavigationDrawerFragment extends Fragment {
	public static interface NavigationDrawerCallbacks {
		public void onNavigationDrawerItemSelected(int position);
	}

	/**
	 * Row 0 uses the badge layout and shows mBadgeText. In other modes that row is Setting rather
	 * than News.
	 */
	private class MenuAdapter extends ArrayAdapter<String> {
		private final LayoutInflater mInflater;

		public MenuAdapter(Context context, ArrayList<String> list) {
			super(context, 0, list);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			String item;
			int layoutId = position == 0 ? R.layout.listcell_menu_badge
					: android.R.layout.simple_list_item_1;
			if (convertView == null || convertView.getId() != layoutId) {
				view = mInflater.inflate(layoutId, parent, false);
			} else {
				view = convertView;
			}
			item = getItem(position);
			if (position == 0) {
				TextView titleText = (TextView) view
						.findViewById(R.id.textTitle);
				PPRBadgeView badgeView = (PPRBadgeView) view
						.findViewById(R.id.viewBadge);
				// A null badge leaves the old string in place but hides the view.
				if (mBadgeText != null) {
					badgeView.setBadgeString(mBadgeText);
				}
				badgeView
						.setVisibility(mBadgeText != null ? View.VISIBLE
								: View.INVISIBLE);
				titleText.setText(item);
			} else {
				TextView itemText = (TextView) view;
				itemText.setText(item);
			}
			return view;
		}
	}

	private NavigationDrawerCallbacks mCallbacks;
	private View mFragmentContainerView;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private ImageButton mServerSyncButton;
	private TextView mServerSyncText;
	/**
	 * Null means no badge; otherwise it holds the badge text for row 0.
	 */
	private String mBadgeText = null;

	/**
	 * The row is unchecked so no item stays highlighted after a pick. Each step is null-checked
	 * because a tap can come before setUp or after onDetach.
	 */
	private void selectItem(int position) {
		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(position, false);
		}
		if (mDrawerLayout != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Lets this fragment take part in the options menu.
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			mCallbacks = (NavigationDrawerCallbacks) context;
		} catch (ClassCastException e) {
			// Fails at attach time with a clear message rather than later at the first tap.
			throw new ClassCastException(
					"Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ArrayList<String> menuItemList;
		MenuAdapter drawerListAdapter;
		LinearLayout layout;
		if (inflater == null) {
			return null;
		}
		layout = (LinearLayout) inflater.inflate(
				R.layout.fragment_navigation_drawer, container, false);
		mDrawerListView = (ListView) layout.findViewById(R.id.listViewMenu);
		mDrawerListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						selectItem(position);
					}
				});
		menuItemList = new ArrayList<String>();
		// The same mode drives both the News entry and hiding the sync controls.
		Mode mode = AppConfig.AppMode.current;
		// About News is only visible if Master
		if (mode == Mode.Master) {
			menuItemList.add(getString(R.string.LS_GM1_News));
		}
		menuItemList.add(getString(R.string.LS_GM1_Setting));
		menuItemList.add(getString(R.string.LS_GM1_Help));
		menuItemList
				.add(getString(R.string.LS_GM1_ApplicationInformation));
		drawerListAdapter = new MenuAdapter(mDrawerListView.getContext(),
				menuItemList);
		mDrawerListView.setAdapter(drawerListAdapter);
		// Get reference to server sync objects
		mServerSyncButton = (ImageButton) layout.findViewById(R.id.buttonServerSync);
		mServerSyncText = (TextView) layout.findViewById(R.id.textServerSync);
		// In Local mode the sync button and text are GONE and take no space. setServerSyncStatus
		// can show the button again.
		if (mode == Mode.Local) {
			// Hide server sync related ui if AppMode is local
			mServerSyncButton.setVisibility(View.GONE);
			mServerSyncText.setVisibility(View.GONE);
		}
		return layout;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	/**
	 * setUp must have run first, since mDrawerLayout and the container view are set only there.
	 */
	public void closeDrawer() {
		mDrawerLayout.closeDrawer(mFragmentContainerView);
	}

	public boolean isDrawerOpen() {
		// Returns false before setUp rather than failing.
		return mDrawerLayout != null
				&& mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	public void openDrawer() {
		mDrawerLayout.openDrawer(mFragmentContainerView);
	}

	/**
	 * The text is stored for the next time row 0 is bound, and the child at index 0, if it exists,
	 * is updated at once. mDrawerListView is set only in onCreateView.
	 */
	public void setBadgeText(String text) {
		View view;
		PPRBadgeView badgeView;
		view = mDrawerListView.getChildAt(0);
		mBadgeText = text;
		if (view != null) {
			badgeView = (PPRBadgeView) view.findViewById(R.id.viewBadge);
			if (badgeView != null) {
				if (text == null) {
					badgeView.setBadgeString("");
					badgeView.setVisibility(View.INVISIBLE);
				} else {
					badgeView.setBadgeString(text);
					badgeView.setVisibility(View.VISIBLE);
				}
			}
		}

	}

	/*
	 * Bind the click and long click listeners of the server sync button.
	 */
	public void setServerSyncListeners(View.OnClickListener iconClickListener, View.OnLongClickListener iconLongClickListener) {
		// Requires onCreateView to have run; the button field is set only there.
		mServerSyncButton.setOnClickListener(iconClickListener);
		mServerSyncButton.setOnLongClickListener(iconLongClickListener);
	}

	/*
	 * Set the server sync button visibility and the server sync status text.
	 */
	public void setServerSyncStatus(String string, int visibility) {
		// Only the button's visibility changes; the text view keeps its own visibility.
		mServerSyncButton.setVisibility(visibility);
		mServerSyncText.setText(string);
	}

	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		// fragmentId is looked up in the activity's view tree, so the activity layout must be set
		// first. The shadow goes on the START edge.
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
	}
}
