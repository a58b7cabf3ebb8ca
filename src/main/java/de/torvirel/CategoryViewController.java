/*
 * Runs a single-activity, stack-based browser. The intent extra it was started with (categories,
 * top products, bookmarks or search) decides the first screen. Each list tap then loads the next
 * screen off the main thread and slides it in, after pushing the old CategoryViewHolder onto
 * adapterStack. Screens are category lists, product lists, shipping or local offer lists for one
 * product, dealer details, data sheets and price charts, and the Back key pops adapterStack to
 * restore the previous view. currentHolder always names the visible screen, and the menus, the
 * debounced search timer, the preferences listener and the animation listener all read it.
 */
package de.torvirel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import de.torvirel.dialog.TPChristmasDialog;
import de.torvirel.dialog.TPClearBookmarksDialog;
import de.torvirel.dialog.TPImageDialog;
import de.torvirel.dialog.TPInfoDialog;
import de.torvirel.dialog.TPLanguageDialog;
import de.torvirel.dialog.TPLegendDialog;
import de.torvirel.dialog.TPLocationDialog;
import de.torvirel.dialog.TPOfferSortDialog;
import de.torvirel.dialog.TPProductSortDialog;
import de.torvirel.dialog.TPProgressDialog;
import de.torvirel.dialog.TPVisitShopDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Stack;
import java.util.TreeMap;

/**
 * The activity is its own listener for list clicks, search text, focus changes, header button
 * clicks, preference changes and the back-slide animation. Each handler therefore works out from
 * currentHolder and from view ids which screen it is serving.
 */
public class CategoryViewController extends AppCompatActivity implements
		OnItemClickListener, TextWatcher, OnFocusChangeListener,
		OnClickListener, PreferencesChangedListener, AnimationListener {

	private static final String LOG_TAG = CategoryViewController.class
			.getSimpleName();

	/**
	 * Inflater taken from the application context in onStart, just before initializeView first
	 * uses it. Every screen and every list header is inflated through it.
	 */
	private LayoutInflater li;

	/**
	 * The screen most recently built for display. The local-settings click hands it to
	 * TPLocationDialog, so it must be the local offers view whenever that button can be pressed.
	 */
	private View newContentView;
	/**
	 * The visible screen: its root view plus the category, product or offer it shows. It is
	 * replaced whenever a new screen goes up. Menu preparation, the context menu, the search timer
	 * and onAnimationEnd all dereference it, so it must be set before any of them run.
	 */
	private CategoryViewHolder currentHolder;
	/**
	 * Screens to return to, newest on top. It is pushed before a new screen appears and popped by
	 * Back. While it is non-empty initializeView does nothing, so a second onStart keeps the
	 * user's place.
	 */
	private Stack<CategoryViewHolder> adapterStack;

	/**
	 * -1 means there is no dialog to dismiss. preferencesChanged checks this before calling
	 * dismissDialog.
	 */
	private int currentDialogId;
	/**
	 * Latest trimmed search text, written by onTextChanged. The timer and the dummy-product branch
	 * of onItemClick read it. Because it starts empty, a timer firing before any typing does
	 * nothing.
	 */
	private String searchString = "";

	/**
	 * Item ids for the product-row context menu. onCreateContextMenu adds one of them and
	 * onContextItemSelected switches on them.
	 */
	private static final int ADD_ITEM_ID = 1;
	private static final int REMOVE_ITEM_ID = 2;

	/**
	 * Debounces search input. onTextChanged cancels and restarts the timer on every keystroke, so
	 * onFinish runs only after typing has paused for 800 ms. onTick is empty, so only the finish
	 * matters.
	 */
	private CountDownTimer searchTimer = new CountDownTimer(800, 100) {
		public void onTick(long millisUntilFinished) {
		}

		public void onFinish() {
			// Queries of two characters or fewer are ignored. "ab" returns here, while "abc"
			// starts a search.
			if (searchString == null || searchString.length() <= 2) {
				return;
			}

			// The query belongs to a search screen. Once the user has left it (Back, or a tapped
			// result), nothing is searched, so another screen's list is never cast or replaced.
			if (currentHolder.getView().findViewById(R.id.searchinput) == null) {
				return;
			}

			// The visible screen is a search list, and its adapter is a ProductListAdapter.
			final ProductListAdapter adapter = (ProductListAdapter) ((ListView) currentHolder
					.getView().findViewById(R.id.list)).getAdapter();
			// Copies the field now, so keystrokes that arrive during the background load cannot
			// change the query this search sends.
			final String searchStr = searchString;
			new AsyncTask<CategoryInfo, Void, Void>() {
				protected Void doInBackground(CategoryInfo... params) {
					CategoryInfo catInfo = params[0];

					// With no category the search uses id "0", the same id initializeView loads
					// the top-level categories with. Otherwise it uses the category of the screen
					// that search was opened from.
					if (catInfo == null) {
						adapter.initWithSearchString(searchStr, "0");
					} else {
						adapter.initWithSearchString(searchStr,
								catInfo.getDbId());
					}

					return null;
				}

				// Runs on the main thread once initWithSearchString has returned, so the list is
				// refreshed only after the load.
				protected void onPostExecute(Void result) {
					adapter.updateEntries();
				}
			}.execute(currentHolder.getCategory());

		}
	};

	/**
	 * The left-out and left-in pair moves forward and the right-out and right-in pair moves back
	 * on Back. The zoom pair is used for data sheets and price charts in both directions.
	 */
	private Animation slideLeftOutAnim;
	private Animation slideLeftInAnim;
	private Animation slideRightOutAnim;
	private Animation slideRightInAnim;
	private Animation zoomOutAnim;
	private Animation zoomInAnim;

	/**
	 * The offer tapped in a local offers list. It is a field because the runnable posted by
	 * onItemClick reads it after that method has returned.
	 */
	private LocalOfferInfo currentOffer;

	/**
	 * Static, so the offers note appears at most once per process, even across new instances of
	 * this activity.
	 */
	public static boolean onlyChOffersDialogShown = false;

	/**
	 * Returns the index of the current radius string within the distances array by exact string
	 * equality. It returns -1 when no entry matches.
	 */
	private int getCurrentRadiusSpinnerIndex() {
		String[] radiusArray = getResources().getStringArray(R.array.distances);
		for (int i = 0; i < radiusArray.length; ++i) {
			String currentRadius = radiusArray[i];
			if (currentRadius.equals(Torvirel.getCurrentRadius()))
				return i;
		}

		return -1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		currentDialogId = -1;
		adapterStack = new Stack<CategoryViewHolder>();

		// Registers this activity for preferencesChanged. onDestroy removes the same listener, so
		// the two calls must stay paired or the preferences keep a reference to a destroyed
		// activity.
		Torvirel.getPreferences().addListener(this);

		// Load animations //

		slideLeftOutAnim = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_out);
		slideLeftInAnim = AnimationUtils.loadAnimation(this,
				R.anim.slide_left_in);
		slideRightOutAnim = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_out);
		slideRightInAnim = AnimationUtils.loadAnimation(this,
				R.anim.slide_right_in);
		zoomInAnim = AnimationUtils.loadAnimation(this, R.anim.zoom_in);
		zoomOutAnim = AnimationUtils.loadAnimation(this, R.anim.zoom_out);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Cancels any pending search so onFinish cannot run against this activity after it is
		// destroyed.
		searchTimer.cancel();
		Torvirel.getPreferences().removeListener(this);
		adapterStack.clear();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The inflater must be ready here because initializeView inflates the first screen
		// straight after.
		li = (LayoutInflater) this
				.getApplication()
				.getApplicationContext()
				.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		// Does nothing once the user has navigated (the stack is non-empty), so coming back to the
		// activity keeps the current screen.
		initializeView();

		// The note appears only on the top-products entry, only while the preferences report a
		// first run, and only once per process because of the static flag set below.
		if (getIntent().hasExtra(Torvirel.TAB_ID_TOP100)
				&& Torvirel.getPreferences().isFirstTime()
				&& !onlyChOffersDialogShown) {
			onlyChOffersDialogShown = true;
			final AlertDialog d = new AlertDialog.Builder(this)
					.setTitle(R.string.note).setMessage(R.string.only_ch_offers)
					.setNeutralButton(R.string.done, new DialogInterface.OnClickListener() {
						// The button does nothing beyond closing the dialog.
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();

			d.show();
		}

		// Dialog Christmas, between 1 and 25 December 2020
		Date currentDate = Calendar.getInstance().getTime();
		Date decFirst = new Date(120, 11, 1);
		Date decEnd = new Date(120, 11, 25);

		// The dialog is limited to the open interval between decFirst and decEnd and to users who
		// have not disabled it.
		if (currentDate.after(decFirst) && currentDate.before(decEnd)
				&& Torvirel.getPreferences().getDisableChristmas() == false) {
			int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
			// getChristmasDay holds the last day-of-month the dialog appeared on, so it shows at
			// most once a day. For example, with 5 stored and today the 7th, it shows and 7 is
			// stored; a later start on the 7th skips it.
			if (day > Torvirel.getPreferences().getChristmasDay()) {
				Torvirel.getPreferences().setChristmasDay(day);
				TPChristmasDialog dialog = new TPChristmasDialog();
				dialog.show(getSupportFragmentManager(), null);
			}
		}
	}

	protected void onStop() {
		// On search screens focus moves from the search field to the list before stopping, so
		// onFocusChange hides the soft keyboard.
		if (findViewById(R.id.searchinput) != null) {
			findViewById(R.id.list).requestFocus();
		}

		super.onStop();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		this.getMenuInflater().inflate(R.menu.settings, menu);

		return true;
	}

	/**
	 * Called before every display of the options menu, so titles, icons and visibility are
	 * recomputed each time from currentHolder and the bookmark store.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.preferences).setTitle(R.string.settings)
				.setIcon(android.R.drawable.ic_menu_preferences);
		menu.findItem(R.id.languagesettings).setTitle(R.string.select_language);
		menu.findItem(R.id.productsettings).setTitle(R.string.sort_products_by);
		menu.findItem(R.id.offersettings).setTitle(R.string.sort_offers_by);
		menu.findItem(R.id.legend).setTitle(R.string.availabilities)
				.setIcon(android.R.drawable.ic_menu_agenda);
		menu.findItem(R.id.about).setIcon(android.R.drawable.ic_menu_info_details);

		// Searching within a category is offered only inside a non-top category. Top-level lists
		// and screens without a category hide it, as does a first screen that is still loading
		// (no holder yet): none of the first screens has a category or a product.
		if (currentHolder != null && currentHolder.getCategory() != null) {
			if (!currentHolder.getCategory().isTopCategory()) {
				menu.findItem(R.id.searchincat).setVisible(true);
				menu.findItem(R.id.searchincat)
						.setIcon(android.R.drawable.ic_search_category_default)
						.setTitle(R.string.search_in_this_cat);
			} else {
				menu.findItem(R.id.searchincat).setVisible(false);
			}
		} else {
			menu.findItem(R.id.searchincat).setVisible(false);
		}

		// Clearing bookmarks is offered only on the bookmarks screen, and only when there is
		// something to clear.
		if (getIntent().hasExtra(Torvirel.TAB_ID_BOOKMARKS)
				&& !Torvirel.getBookmarks().isEmpty()) {
			menu.findItem(R.id.bookmarks)
					.setIcon(android.R.drawable.ic_menu_delete)
					.setTitle(R.string.clear_bookmarks);
			menu.findItem(R.id.bookmarks).setVisible(true);
		} else {
			menu.findItem(R.id.bookmarks).setVisible(false);
		}

		// On product screens exactly one of add and remove bookmark is visible, chosen by whether
		// the product's id is already bookmarked. Screens without a product show neither.
		if (currentHolder == null || currentHolder.getProduct() == null) {
			menu.findItem(R.id.add_bookmark).setVisible(false);
			menu.findItem(R.id.del_bookmark).setVisible(false);
		} else {
			if (Torvirel.getBookmarks().contains(
					currentHolder.getProduct().getDbId())) {
				MenuItem item = menu.findItem(R.id.del_bookmark);
				item.setVisible(true);
				item.setIcon(android.R.drawable.ic_menu_delete);
				item.setTitle(R.string.remove_bookmark);
				menu.findItem(R.id.add_bookmark).setVisible(false);
			} else {
				MenuItem item = menu.findItem(R.id.add_bookmark);
				item.setVisible(true);
				item.setIcon(android.R.drawable.ic_menu_add);
				item.setTitle(R.string.add_bookmark);
				menu.findItem(R.id.del_bookmark).setVisible(false);
			}
		}

		return true;
	}

	/**
	 * Every branch returns true, and so does an unmatched id, so no selection ever reaches the
	 * superclass handler.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.productsettings:
			TPProductSortDialog productDialog = new TPProductSortDialog();
			productDialog.show(getSupportFragmentManager(), null);
			return true;
		case R.id.offersettings:
			TPOfferSortDialog offerDialog = new TPOfferSortDialog();
			offerDialog.show(getSupportFragmentManager(), null);
			return true;
		case R.id.languagesettings:
			TPLanguageDialog languageDialog = new TPLanguageDialog();
			languageDialog.show(getSupportFragmentManager(), null);
			return true;
		case R.id.searchincat:
			// Pushes the current screen first so that Back returns to it. The new search list
			// keeps the same category, which the timer's onFinish reads from currentHolder.
			adapterStack.push(currentHolder);

			newContentView = li.inflate(R.layout.searchlist, null);

			EditText text = (EditText) newContentView
					.findViewById(R.id.searchinput);
			// Focus events show or hide the keyboard, and text events restart searchTimer.
			text.setOnFocusChangeListener(this);
			text.addTextChangedListener(this);

			((TextView) newContentView.findViewById(R.id.name))
					.setText(R.string.product);
			((TextView) newContentView.findViewById(R.id.pricestartingat))
					.setText(R.string.starting_at_CHF);

			ProductListAdapter productAdapter = new ProductListAdapter(
					getApplication().getApplicationContext());
			ListView lv = (ListView) newContentView.findViewById(R.id.list);
			lv.setAdapter(productAdapter);
			lv.setOnItemClickListener(this);
			lv.setOnScrollListener(productAdapter);
			// Registering the list enables the long-press bookmark context menu on its rows.
			registerForContextMenu(lv);

			// The old view starts sliding out before setContentView replaces it, and then the new
			// view slides in.
			currentHolder.getView().startAnimation(slideLeftOutAnim);
			currentHolder = new CategoryViewHolder(newContentView,
					currentHolder.getCategory());
			setContentView(newContentView);
			newContentView.startAnimation(slideLeftInAnim);

			return true;
		case R.id.bookmarks:
			TPClearBookmarksDialog bookmarksDialog = new TPClearBookmarksDialog();
			bookmarksDialog.show(getSupportFragmentManager(), null);

			return true;
		case R.id.legend:
			TPLegendDialog legendDialog = new TPLegendDialog();
			legendDialog.show(getSupportFragmentManager(), null);
			return true;
		case R.id.about:
			TPInfoDialog infoDialog = new TPInfoDialog();
			infoDialog.show(getSupportFragmentManager(), null);
			return true;
		case R.id.add_bookmark:
			// Bookmarks are keyed by the product's database id. onPrepareOptionsMenu and the
			// context menu check the same ids.
			Torvirel.getBookmarks()
					.add(currentHolder.getProduct().getDbId());
			return true;
		case R.id.del_bookmark:
			Torvirel.getBookmarks().remove(
					currentHolder.getProduct().getDbId());
			return true;
		}
		return true;
	}

	/**
	 * Builds the first screen from whichever intent extra is present, checked in the order
	 * categories, top products, bookmarks, search. If none is present the content view is left
	 * untouched.
	 */
	private void initializeView() {
		// preferencesChanged clears the stack before calling this method, which forces a rebuild.
		if (!adapterStack.isEmpty()) {
			return;
		}
		// The activity has resources of its own: they take the locale the preferences chose, so
		// titles, menus and dialogs follow the saved language too.
		Configuration config = new Configuration(getResources().getConfiguration());
		config.setLocale(Torvirel.getPreferences().getLocale());
		getResources().updateConfiguration(config, null);

		if (getIntent().hasExtra(Torvirel.TAB_ID_CATS)) {
			final CategoryListAdapter adapter = new CategoryListAdapter();

			try {
				// doInBackground loads the data off the main thread, which does not wait for it.
				// onPostExecute then inflates and shows the screen on the main thread.
				new AsyncTask<Void, Void, Void>() {

					protected Void doInBackground(Void... params) {
						// "0" loads the top-level category list.
						adapter.initWithCategory("0");
						return null;
					}

					protected void onPostExecute(Void results) {
						adapter.updateEntries();

						final View v = li.inflate(R.layout.catlist, null);
						setContentView(v);
						// The holder has no category, so the options menu hides search-in-category
						// on this screen.
						currentHolder = new CategoryViewHolder(v);

						setTitle(R.string.cats);

						ListView listView = (ListView) v.findViewById(R.id.list);

						((TextView) findViewById(R.id.catname))
								.setVisibility(View.GONE);
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(CategoryViewController.this);
					}
				}.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (getIntent().hasExtra(Torvirel.TAB_ID_TOP100)) {
			final ProductListAdapter adapter = new ProductListAdapter(
					getApplication().getApplicationContext());

			try {
				new AsyncTask<Void, Void, Void>() {

					protected Void doInBackground(Void... params) {

						adapter.initWithTopProducts();

						return null;
					}

					protected void onPostExecute(Void result) {
						adapter.updateEntries();

						final View v = li.inflate(R.layout.prodlist, null);
						setContentView(v);
						// The holder has no category and no product, so neither search-in-category
						// nor the product bookmark menu items appear.
						currentHolder = new CategoryViewHolder(v);

						setTitle(R.string.top_products);
						findViewById(R.id.prodsortbarlayout).setVisibility(
								View.GONE);

						((TextView) findViewById(R.id.name))
								.setText(R.string.product);
						((TextView) findViewById(R.id.pricestartingat))
								.setText(R.string.starting_at_CHF);

						ListView listView = (ListView) v.findViewById(R.id.list);
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(CategoryViewController.this);
						listView.setOnScrollListener(adapter);
						// Only product lists register for the context menu, because that menu only
						// handles ProductInfo rows.
						registerForContextMenu(listView);
					}
				}.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (getIntent().hasExtra(Torvirel.TAB_ID_BOOKMARKS)) {
			final ProductListAdapter adapter = new ProductListAdapter(
					getApplication().getApplicationContext());

			try {
				new AsyncTask<Void, Void, Void>() {

					protected Void doInBackground(Void... params) {

						adapter.initWithBookmarks();

						return null;
					}

					protected void onPostExecute(Void result) {
						adapter.updateEntries();

						final View v = li.inflate(R.layout.prodlist, null);
						setContentView(v);
						currentHolder = new CategoryViewHolder(v);

						setTitle(R.string.bookmarks);
						findViewById(R.id.prodsortbarlayout).setVisibility(
								View.GONE);

						((TextView) findViewById(R.id.name))
								.setText(R.string.product);
						((TextView) findViewById(R.id.pricestartingat))
								.setText(R.string.starting_at_CHF);

						ListView listView = (ListView) v.findViewById(R.id.list);
						listView.setAdapter(adapter);
						listView.setOnItemClickListener(CategoryViewController.this);
						listView.setOnScrollListener(adapter);
						registerForContextMenu(listView);
					}
				}.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (getIntent().hasExtra(Torvirel.TAB_ID_SEARCH)) {
			// The search screen starts with an empty list. Results arrive only when searchTimer
			// fires, and because the holder has no category the search uses id "0".
			View v = li.inflate(R.layout.searchlist, null);
			setContentView(v);
			currentHolder = new CategoryViewHolder(v);

			setTitle(R.string.search);

			EditText text = (EditText) findViewById(R.id.searchinput);
			text.setOnFocusChangeListener(this);
			text.addTextChangedListener(this);

			((TextView) findViewById(R.id.name)).setText(R.string.product);
			((TextView) findViewById(R.id.pricestartingat))
					.setText(R.string.starting_at_CHF);

			ProductListAdapter productAdapter = new ProductListAdapter(
					getApplication().getApplicationContext());
			ListView lv = (ListView) v.findViewById(R.id.list);
			lv.setAdapter(productAdapter);
			lv.setOnItemClickListener(this);
			lv.setOnScrollListener(productAdapter);
			registerForContextMenu(lv);
		}
	}

	/**
	 * Builds the shipping offers screen for the adapter's product: a header, three sort toggles
	 * and the list. For dummy products the toggles are left unwired and the header comes from the
	 * search layout.
	 */
	private View createNewShippingOffersView(
			final ShippingOffersListAdapter adapter) {
		View v = li.inflate(R.layout.offerlist, null);
		final ListView newLv = (ListView) v.findViewById(R.id.list);

		fillShippingOffersViewHeader(newLv, adapter.getProduct());

		if (!adapter.getProduct().isDummy()) {
			final CompoundButton sort1 = (CompoundButton) v
					.findViewById(R.id.sort_1);
			final CompoundButton sort2 = (CompoundButton) v
					.findViewById(R.id.sort_2);
			final CompoundButton sort3 = (CompoundButton) v
					.findViewById(R.id.sort_3);

			// The saved offer sorting decides the first checked toggle: index 0 is price, 1 is
			// shipping, and anything else is availability. The checked toggle is drawn at size 12.
			if (Torvirel.getPreferences().getOffersSorting()
					.equals(Preferences.VALID_OFFER_SORTINGS[0])) {
				sort1.setTextSize(12);
				sort1.setChecked(true);
				sort2.setChecked(false);
				sort3.setChecked(false);
			} else if (Torvirel.getPreferences().getOffersSorting()
					.equals(Preferences.VALID_OFFER_SORTINGS[1])) {
				sort2.setTextSize(12);
				sort2.setChecked(true);
				sort1.setChecked(false);
				sort3.setChecked(false);
			} else {
				sort3.setTextSize(12);
				sort3.setChecked(true);
				sort1.setChecked(false);
				sort2.setChecked(false);
			}

			sort1.setText(R.string.price);
			// Each toggle checks itself at size 12 and unchecks the other two at size 10. It then
			// re-sorts in the background and scrolls back to the top once updateEntries has
			// refreshed the list.
			sort1.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					sort1.setTextSize(12);
					sort1.setChecked(true);
					sort2.setTextSize(10);
					sort2.setChecked(false);
					sort3.setTextSize(10);
					sort3.setChecked(false);

					new AsyncTask<Void, Void, Void>() {
						protected Void doInBackground(Void... params) {
							adapter.changeOrder(Preferences.VALID_OFFER_SORTINGS[0]);
							return null;
						}

						protected void onPostExecute(Void result) {
							adapter.updateEntries();
							newLv.setSelection(0);
						}
					}.execute();
				}
			});
			sort2.setText(R.string.shippingP);
			sort2.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					sort1.setTextSize(10);
					sort1.setChecked(false);
					sort2.setTextSize(12);
					sort2.setChecked(true);
					sort3.setTextSize(10);
					sort3.setChecked(false);

					new AsyncTask<Void, Void, Void>() {
						protected Void doInBackground(Void... params) {
							adapter.changeOrder(Preferences.VALID_OFFER_SORTINGS[1]);
							return null;
						}

						protected void onPostExecute(Void result) {
							adapter.updateEntries();
							newLv.setSelection(0);
						}
					}.execute();
				}
			});
			sort3.setText(R.string.avail);
			sort3.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					sort1.setTextSize(10);
					sort1.setChecked(false);
					sort2.setTextSize(10);
					sort2.setChecked(false);
					sort3.setTextSize(12);
					sort3.setChecked(true);

					new AsyncTask<Void, Void, Void>() {
						protected Void doInBackground(Void... params) {
							adapter.changeOrder(Preferences.VALID_OFFER_SORTINGS[2]);
							return null;
						}

						protected void onPostExecute(Void result) {
							adapter.updateEntries();
							newLv.setSelection(0);
						}
					}.execute();
				}
			});
		}

		// The header has already been added, so the list wraps this adapter in a
		// HeaderViewListAdapter, which onItemClick and the local offers toggle unwrap.
		newLv.setAdapter(adapter);
		newLv.setOnScrollListener(adapter);
		// Item clicks return to onItemClick, where a ShippingOffersListAdapter source opens the
		// dealer details.
		newLv.setOnItemClickListener(this);

		return v;
	}

	/**
	 * Same layout as the shipping screen, but for local offers. Availability is always checked
	 * first, whatever the saved sorting. The toggles map to sorting indices 2 (availability), 0
	 * (price) and 3 (distance), so their order on screen differs from the shipping view.
	 */
	private View createNewLocalOffersView(final LocalOffersListAdapter adapter) {
		View v = li.inflate(R.layout.offerlist, null);
		final ListView newLv = (ListView) v.findViewById(R.id.list);

		fillLocalOffersViewHeader(newLv, adapter.getProduct());

		final CompoundButton sort1 = (CompoundButton) v
				.findViewById(R.id.sort_1);
		final CompoundButton sort2 = (CompoundButton) v
				.findViewById(R.id.sort_2);
		final CompoundButton sort3 = (CompoundButton) v
				.findViewById(R.id.sort_3);

		sort1.setTextSize(12);
		sort1.setChecked(true);
		sort2.setChecked(false);
		sort3.setChecked(false);

		sort1.setText(R.string.avail);
		sort1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sort1.setTextSize(12);
				sort1.setChecked(true);
				sort2.setTextSize(10);
				sort2.setChecked(false);
				sort3.setTextSize(10);
				sort3.setChecked(false);

				new AsyncTask<Void, Void, Void>() {
					protected Void doInBackground(Void... params) {
						adapter.changeOrder(Preferences.VALID_OFFER_SORTINGS[2]);
						return null;
					}

					protected void onPostExecute(Void result) {
						adapter.updateEntries();
						newLv.setSelection(0);
					}
				}.execute();
			}
		});
		sort2.setText(R.string.price);
		sort2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sort1.setTextSize(10);
				sort1.setChecked(false);
				sort2.setTextSize(12);
				sort2.setChecked(true);
				sort3.setTextSize(10);
				sort3.setChecked(false);

				new AsyncTask<Void, Void, Void>() {
					protected Void doInBackground(Void... params) {
						adapter.changeOrder(Preferences.VALID_OFFER_SORTINGS[0]);
						return null;
					}

					protected void onPostExecute(Void result) {
						adapter.updateEntries();
						newLv.setSelection(0);
					}
				}.execute();
			}
		});
		sort3.setText(R.string.distance);
		sort3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				sort1.setTextSize(10);
				sort1.setChecked(false);
				sort2.setTextSize(10);
				sort2.setChecked(false);
				sort3.setTextSize(12);
				sort3.setChecked(true);

				new AsyncTask<Void, Void, Void>() {
					protected Void doInBackground(Void... params) {
						adapter.changeOrder(Preferences.VALID_OFFER_SORTINGS[3]);
						return null;
					}

					protected void onPostExecute(Void result) {
						adapter.updateEntries();
						newLv.setSelection(0);
					}
				}.execute();
			}
		});

		newLv.setAdapter(adapter);
		newLv.setOnScrollListener(adapter);
		newLv.setOnItemClickListener(this);

		return v;
	}

	/**
	 * Central navigation. It pushes the current screen, shows a progress dialog, and picks the
	 * next screen from the type of the tapped list's adapter. A local offer opens a visit-shop
	 * dialog, a shipping offer opens dealer details, a product opens its shipping offers, and any
	 * other adapter is treated as a category list. Loading runs in an AsyncTask, and the switch
	 * itself is posted to the old view.
	 */
	public void onItemClick(final AdapterView< ? > parent, final View view,
			final int position, long id) {
		final View oldContentView = currentHolder.getView();

		// A focused search field is unfocused first, so its focus listener hides the keyboard
		// before the screen is left.
		EditText text = (EditText) findViewById(R.id.searchinput);
		if (text != null && text.hasFocus()) {
			findViewById(R.id.list).requestFocus();
		}

		ListAdapter srcAdapter = ((ListView) oldContentView
				.findViewById(R.id.list)).getAdapter();

		// Lists with header views hand out a HeaderViewListAdapter. Unwrapping it lets the
		// instanceof checks below see the real adapter type.
		if (srcAdapter instanceof HeaderViewListAdapter) {
			srcAdapter = ((HeaderViewListAdapter) srcAdapter)
					.getWrappedAdapter();
		}

		// getItemAtPosition counts the header rows, as position does. A row without an item (a
		// header or an empty row) opens nothing.
		if (parent.getItemAtPosition(position) == null) {
			return;
		}

		view.setSelected(true);
		// The row view is fetched again with view selected, so it redraws highlighted while
		// loading. The posted runnable later clears the selection and fetches it once more.
		final View item = parent.getAdapter().getView(position, view, parent);
		// Pushed before loading. The local-offer branch pops it again, because that branch shows
		// only a dialog and no new screen.
		adapterStack.push(currentHolder);
		final TPProgressDialog oProgressBarDialog = new TPProgressDialog();
		oProgressBarDialog.show(getSupportFragmentManager(), null);

		if (srcAdapter instanceof LocalOffersListAdapter) {
			currentOffer = (LocalOfferInfo) parent.getItemAtPosition(position);

			if (currentOffer == null) {
				return;
			}
			
			oldContentView.post(new Runnable() {
					
				public void run() {
					oProgressBarDialog.dismiss();
					item.setSelected(false);
					parent.getAdapter().getView(position, item, parent);
					// Undoes the push made above, since no screen change follows.
					adapterStack.pop();

					TPVisitShopDialog visitShopDialog = new TPVisitShopDialog(
							currentOffer);
					visitShopDialog.show(getSupportFragmentManager(), null);
				}
			});
		} else if (srcAdapter instanceof ShippingOffersListAdapter) {
			final ShippingOfferInfo currentOffer = (ShippingOfferInfo) parent.getItemAtPosition(position);

			if (currentOffer == null) {
				return;
			}

			// DealerInfo is built off the main thread from the offer's dealer id and offer id.
			new AsyncTask<Void, Void, DealerInfo>() {
				protected DealerInfo doInBackground(Void... params) {
					return new DealerInfo(currentOffer.getDealerId(), currentOffer.getDbId());
				}
				
				// Opens the offer's follow link in a browser. visited is 1 when the dealer's last
				// recorded visit is at most 24 * 3600 * 1000 ms (one day) old. Otherwise
				// updateLastDealerVisit is called and 0 is sent. For example, a visit 2 hours ago
				// gives 1, and one 25 hours ago gives 0.
				public void clickOffer(final DealerInfo dealer) {
					int visited;
					Date lastDealerVisit = dealer.getLastDealerVisit();
					if ((lastDealerVisit != null) && 
					    (System.currentTimeMillis() - lastDealerVisit.getTime() <= 24 * 3600 * 1000)) {
						visited = 1;
					} else {
						dealer.updateLastDealerVisit();
						visited = 0;
					}

					// Locale.US keeps the %d digits in ASCII whatever the device locale. The query
					// is appended to the data source's URL prefix.
					String url = String.format(Locale.US,
							"&lang=%s&func=follow&dealerID=%d&offerID=%s&preview=0&visited=%d&link=deep", 
							Torvirel.getPreferences().getLanguage(),
							dealer.getDbId ( ),
							currentOffer.getDbId(),
							visited);
					
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(TpDataSource.getSharedInstance (  ).getUrlPrefix(  ) + url));
					startActivity(intent);					
				}

				protected void onPostExecute(final DealerInfo dealer) {
					newContentView = li.inflate(R.layout.dealerdetails, null);
					// The holder is created now, but the view is not shown until the runnable
					// posted at the end of this method runs.
					currentHolder = new CategoryViewHolder(newContentView, currentOffer);

					TextView nameView = (TextView) newContentView
							.findViewById(R.id.dealerdetailsname);
					nameView.setText(dealer.getName());
					// Tapping the name, logo, description or homepage all leads to the same follow
					// link through clickOffer.
					nameView.setOnClickListener(new OnClickListener() {
						
						public void onClick(View v) {
							clickOffer(dealer);
						}
					});

					ImageButton logo = (ImageButton) newContentView
							.findViewById(R.id.dealerlogo);
					logo.setImageDrawable(dealer.getLogo());
					logo.setOnClickListener(new OnClickListener() {
						
						public void onClick(View v) {
							clickOffer(dealer);
						}
					});

					TextView offerDescriptionView = (TextView) newContentView
							.findViewById(R.id.offerdescription);
					offerDescriptionView.setText(currentOffer.getDescription());
					offerDescriptionView.setOnClickListener(new OnClickListener() {
						
						public void onClick(View v) {
							clickOffer(dealer);
						}
					});

					((TextView) newContentView.findViewById(R.id.dealerrating))
							.setText(R.string.rating);

					ImageView ratingImg = (ImageView) newContentView
							.findViewById(R.id.dealerratingimg);
					TextView ratingText = (TextView) newContentView
							.findViewById(R.id.dealerratingtext);
					// The rating image and text are filled only for dealers with at least 10
					// ratings; below that the layout defaults stay. No Locale is passed, so an
					// average of 4.26 with 12 ratings reads "4.3 (12 …)" with the device's decimal
					// mark.
					if (dealer.getNumRatings() >= 10) {
						ratingImg.setImageResource(DealerInfo
								.getRatingImageResource(dealer.getRatingAverage()));
						ratingText.setText(String.format("%.1f (%d %s)",
								dealer.getRatingAverage(),
								dealer.getNumRatings(),
								getResources().getString(R.string.ratings)));
					}

					((TextView) newContentView.findViewById(R.id.dealeraddress))
							.setText(R.string.address);
					((TextView) newContentView
							.findViewById(R.id.dealeraddresstext)).setText(dealer
							.getAddress());

					((TextView) newContentView.findViewById(R.id.dealerphone))
							.setText(R.string.phone);
					TextView phone = (TextView) newContentView
							.findViewById(R.id.dealerphonetext);
					phone.setText(dealer.getPhone());
					phone.setOnClickListener(new OnClickListener() {
						
						public void onClick(View v) {
							// ACTION_DIAL opens the dialer with the number filled in and does not
							// place the call.
							Intent intent = new Intent(Intent.ACTION_DIAL,
									Uri.parse("tel:" + dealer.getPhone()));
							startActivity(intent);
						}
					});

					((TextView) newContentView.findViewById(R.id.dealerfax))
							.setText(R.string.fax);
					((TextView) newContentView.findViewById(R.id.dealerfaxtext))
							.setText(dealer.getFax());

					((TextView) newContentView.findViewById(R.id.dealermail))
							.setText(R.string.email);
					TextView eMailView = (TextView) newContentView
							.findViewById(R.id.dealermailtext);
					// This literal value replaces the address with the hpform text and makes the
					// field unclickable. Any other value opens a mail composer through a mailto:
					// URI.
					if (dealer.getEmail().equals("---hpform---")) {
						eMailView.setClickable(false);
						eMailView.setText(R.string.hpform);
					} else {
						eMailView.setText(dealer.getEmail());
						eMailView.setOnClickListener(new OnClickListener() {
						
							public void onClick(View v) {
								Intent intent = new Intent(Intent.ACTION_SENDTO,
										Uri.parse("mailto:" + dealer.getEmail()));
								startActivity(intent);
							}
						});
					}

					((TextView) newContentView.findViewById(R.id.dealersite))
							.setText(R.string.homepage);
					TextView site = (TextView) newContentView
							.findViewById(R.id.dealersitetext);
					site.setText(dealer.getHomeURL());
					site.setOnClickListener(new OnClickListener() {
						
						public void onClick(View v) {
							clickOffer(dealer);
						}
					});
					
					((TextView) newContentView.findViewById(R.id.dealershippingdetails))
							.setText(R.string.shipping_details);
					((TextView) newContentView
							.findViewById(R.id.dealershippingdetailstext)).setText(dealer
							.getShippingDetails());	
				
					
					// Posting to the old view queues the swap on the main thread. The progress
					// dialog and the row highlight are cleared before the slide animations start.
					oldContentView.post(new Runnable() {
						
						public void run() {
							oProgressBarDialog.dismiss();
							item.setSelected(false);
							parent.getAdapter().getView(position, item, parent);
							oldContentView.startAnimation(slideLeftOutAnim);
							setContentView(newContentView);
							newContentView.startAnimation(slideLeftInAnim);
						}
					});
				}
			}.execute();
		} else if (srcAdapter instanceof ProductListAdapter) {
			// Tapping a product opens its shipping offers. The holder keeps the product so that
			// the bookmark menu items and the header buttons can use it.
			final ProductInfo currentProduct = (ProductInfo) parent.getItemAtPosition(position);

			if (currentProduct == null) {
				return;
			}

			final ShippingOffersListAdapter adapter = new ShippingOffersListAdapter(
					getApplication().getApplicationContext());

			final String searchStr = searchString;
			new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... params) {

					// Dummy products have their offers loaded by the current search text rather
					// than by the product alone.
					if (!currentProduct.isDummy()) {
						adapter.initWithProduct(currentProduct, null);
					} else {
						adapter.initWithSearchString(searchStr,
								currentProduct, null);
					}

					return null;
				}

				protected void onPostExecute(Void result) {
					adapter.updateEntries();
					newContentView = createNewShippingOffersView(adapter);
					currentHolder = new CategoryViewHolder(newContentView, currentProduct);

					oldContentView.post(new Runnable() {
						
						public void run() {
						oProgressBarDialog.dismiss();
								item.setSelected(false);
								parent.getAdapter().getView(position, item, parent);
								oldContentView.startAnimation(slideLeftOutAnim);
								setContentView(newContentView);
								newContentView.startAnimation(slideLeftInAnim);
							
					}
					});
				}
			}.execute();
		} else {
			// Any adapter not matched above is expected to hold CategoryInfo items.
			final CategoryInfo currentCategory = (CategoryInfo) parent.getItemAtPosition(position);

			if (currentCategory == null) {
				return;
			}

			new AsyncTask<Void, Void, ListAdapter>() {
				protected ListAdapter doInBackground(Void... params) {
					CategoryListAdapter catAdapter = new CategoryListAdapter();

					// When initWithCategory returns true the category gets a category list.
					// Otherwise the same id is loaded as a product list with a null sorting
					// argument.
					if (catAdapter.initWithCategory(currentCategory.getDbId())) {
						return catAdapter;
					} else {
						ProductListAdapter productAdapter = new ProductListAdapter(
								getApplication().getApplicationContext());
						productAdapter.initWithCategory (currentCategory.getDbId(),
								null);
						return productAdapter;
					}
				}

				protected void onPostExecute(ListAdapter result) {
					if (result instanceof CategoryListAdapter) {
						CategoryListAdapter adapter = (CategoryListAdapter) result;
						adapter.updateEntries();

						newContentView = li.inflate(R.layout.catlist, null);
						currentHolder = new CategoryViewHolder(newContentView, currentCategory);

						((TextView) newContentView.findViewById(R.id.catname))
								.setText(currentCategory.getName());
						ListView listView = (ListView) newContentView
								.findViewById(R.id.list);
						listView.setAdapter(result);
						listView.setOnItemClickListener(CategoryViewController.this);
					} else {
						final ProductListAdapter prodAdapter = (ProductListAdapter) result;
						prodAdapter.updateEntries ( );

						newContentView = li.inflate(R.layout.prodlist, null);
						currentHolder = new CategoryViewHolder(newContentView, currentCategory);

						final ListView newLv = (ListView) newContentView
								.findViewById(R.id.list);
						final CompoundButton sort1 = (CompoundButton) newContentView
								.findViewById(R.id.sort_by_name);
						final CompoundButton sort2 = (CompoundButton) newContentView
								.findViewById(R.id.sort_by_pop);
						final CompoundButton sort3 = (CompoundButton) newContentView
								.findViewById(R.id.sort_by_price);

						// The saved product sorting decides the first checked toggle: index 0 is
						// A-Z, 1 is popularity, and anything else is price.
						if (Torvirel.getPreferences().getProductSorting()
								.equals(Preferences.VALID_PRODUCT_SORTINGS[0])) {
							sort1.setTextSize(12);
							sort1.setChecked(true);
						} else if (Torvirel.getPreferences()
								.getProductSorting()
								.equals(Preferences.VALID_PRODUCT_SORTINGS[1])) {
							sort2.setTextSize(12);
							sort2.setChecked(true);
						} else {
							sort3.setTextSize(12);
							sort3.setChecked(true);
						}

						sort1.setText("A-Z");
						sort1.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								sort1.setTextSize(12);
								sort1.setChecked(true);
								sort2.setTextSize(10);
								sort2.setChecked(false);
								sort3.setTextSize(10);
								sort3.setChecked(false);

								new AsyncTask<Void, Void, Void>() {
									protected Void doInBackground(Void... params) {
										// Changing the sort reloads the whole category with the
										// chosen sorting on a background thread. updateEntries and
										// the scroll to the top follow on the main thread.
										prodAdapter.initWithCategory(
												currentCategory.getDbId(),
												Preferences.VALID_PRODUCT_SORTINGS[0]);
										return null;
									}

									protected void onPostExecute(Void result) {
										prodAdapter.updateEntries();
										newLv.setSelection(0);
									}
								}.execute();
							}
						});
						sort2.setText(R.string.popularity);
						sort2.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								sort1.setTextSize(10);
								sort1.setChecked(false);
								sort2.setTextSize(12);
								sort2.setChecked(true);
								sort3.setTextSize(10);
								sort3.setChecked(false);

								new AsyncTask<Void, Void, Void>() {
									protected Void doInBackground(Void... params) {
										prodAdapter.initWithCategory(
												currentCategory.getDbId(),
												Preferences.VALID_PRODUCT_SORTINGS[1]);
										return null;
									}

									protected void onPostExecute(Void result) {
										prodAdapter.updateEntries();
										newLv.setSelection(0);
									}
								}.execute();
							}
						});
						sort3.setText(R.string.price);
						sort3.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								sort1.setTextSize(10);
								sort1.setChecked(false);
								sort2.setTextSize(10);
								sort2.setChecked(false);
								sort3.setTextSize(12);
								sort3.setChecked(true);

								new AsyncTask<Void, Void, Void>() {
									protected Void doInBackground(Void... params) {
										prodAdapter.initWithCategory(
												currentCategory.getDbId(),
												Preferences.VALID_PRODUCT_SORTINGS[2]);
										return null;
									}

									protected void onPostExecute(Void result) {
										prodAdapter.updateEntries();
										newLv.setSelection(0);
									}
								}.execute();
							}
						});

						((TextView) newContentView.findViewById(R.id.name))
								.setText(R.string.product);
						((TextView) newContentView
								.findViewById(R.id.pricestartingat))
								.setText(R.string.starting_at_CHF);
						newLv.setAdapter(prodAdapter);
						newLv.setOnScrollListener(prodAdapter);
						newLv.setOnItemClickListener(CategoryViewController.this);
						registerForContextMenu(newLv);
					}
					
					// The same posted swap serves both the category and the product outcome, so
					// newContentView must be assigned in both branches above.
					oldContentView.post(new Runnable() {
						
						public void run() {
							oProgressBarDialog.dismiss();
							item.setSelected(false);
							parent.getAdapter().getView(position, item, parent);
							oldContentView.startAnimation(slideLeftOutAnim);
							setContentView(newContentView);
							newContentView.startAnimation(slideLeftInAnim);
						}
					});
					
				}
			}.execute();
		}
	}

	/**
	 * Maps Android view-state attribute ids to short names. Unknown ids fall back to their decimal
	 * value.
	 */
	private static String stateToString(int state) {
		switch (state) {
		case android.R.attr.state_checked:
			return "checked";
		case android.R.attr.state_enabled:
			return "enabled";
		case android.R.attr.state_focused:
			return "focused";
		case android.R.attr.state_pressed:
			return "pressed";
		case android.R.attr.state_selected:
			return "selected";
		case android.R.attr.state_window_focused:
			return "windows_focused";
		}

		return Integer.toString(state);
	}

	/**
	 * Joins the state names with commas and no spaces, and an empty array gives "none". For
	 * example, {state_pressed, state_enabled} gives "pressed,enabled".
	 */
	private static String statesToString(int[] states) {
		if (states.length == 0) {
			return "none";
		}

		StringBuffer sb = new StringBuffer();
		sb.append(stateToString(states[0]));
		for (int i = 1; i < states.length; ++i) {
			sb.append(",");
			sb.append(stateToString(states[i]));
		}

		return sb.toString();
	}

	/**
	 * Handles the header buttons of the offers screens by view id. Data sheet and price chart push
	 * the current screen and zoom to a new one. The local offers toggle swaps between shipping and
	 * local offers in place, changing only the holder's view, so Back skips past the other offer
	 * list.
	 */
	public void onClick(View view) {
		if (view.getId() == R.id.productimg) {
			// The image listener is set only when hasLargeImage is true, so this branch is reached
			// only for products that have a large image.
			if (currentHolder.getProduct().getLargeImage() != null) {
				TPImageDialog imageDialog = new TPImageDialog(currentHolder.getProduct());
				imageDialog.show(getSupportFragmentManager(), null);
			}
		} else if (view.getId() == R.id.datasheetbutton) {
			adapterStack.push(currentHolder);
			final TPProgressDialog oProgressBarDialog = new TPProgressDialog();
			oProgressBarDialog.show(getSupportFragmentManager(), null);

			new AsyncTask<ProductInfo, Void, DataSheetAdapter>() {
				protected DataSheetAdapter doInBackground(ProductInfo... params) {
					// The data sheet adapter is built in the background from the product's
					// database id.
					return new DataSheetAdapter(params[0].getDbId());
				}

				protected void onPostExecute(final DataSheetAdapter result) {
					final View view = LayoutInflater.from(CategoryViewController.this).inflate(R.layout.datasheet, null);
					ListView lv = (ListView) view.findViewById(R.id.list);
					lv.setAdapter(result);

					currentHolder.getView().post(new Runnable() {
						
						public void run() {
							oProgressBarDialog.dismiss();
							currentHolder.getView().startAnimation(zoomOutAnim);
							// The new holder has no product, so the options menu hides bookmark
							// items here. onKeyDown zooms back out when the root view's id is
							// datasheetlayout or pricechartlayout.
							currentHolder = new CategoryViewHolder(view);
							setContentView(currentHolder.getView());
							currentHolder.getView().startAnimation(zoomInAnim);
						}
					});
				}
			}.execute(this.currentHolder.getProduct());

		} else if (view.getId() == R.id.pricechartbutton) {
			adapterStack.push(currentHolder);
			final TPProgressDialog oProgressBarDialog = new TPProgressDialog();
			oProgressBarDialog.show(getSupportFragmentManager(), null);

			new AsyncTask<ProductInfo, Void, TreeMap<Date, Integer>>() {
				protected TreeMap<Date, Integer> doInBackground(
						ProductInfo... params) {
					// The chart data is fetched in the background. A TreeMap keeps its points
					// ordered by date.
					return params[0].getPriceChartData();
				}

				protected void onPostExecute(final TreeMap<Date, Integer> result) {
					final View view = LayoutInflater.from(
							CategoryViewController.this).inflate(
							R.layout.pricechart, null);
					PriceChartView chart = (PriceChartView) view
							.findViewById(R.id.pricechartimg);
					// The product name is read from currentHolder before the holder is replaced in
					// the posted runnable.
					chart.setChartData(currentHolder.getProduct().getName(),
							result);

					currentHolder.getView().post(new Runnable() {
						
						public void run() {
							oProgressBarDialog.dismiss();
							currentHolder.getView().startAnimation(zoomOutAnim);
							currentHolder = new CategoryViewHolder(view);
							setContentView(currentHolder.getView());
							currentHolder.getView().startAnimation(zoomInAnim);
						}
					});
				}
			}.execute(this.currentHolder.getProduct());
		} else if (view.getId() == R.id.localsettings) {
			TPLocationDialog localOfferSettingsDialog = new TPLocationDialog(newContentView, currentHolder);
			localOfferSettingsDialog.show(getSupportFragmentManager(), null);
		} else if (view.getId() == R.id.localofferstoggle) {
			// The direction is decided from the adapter behind the list: shipping offers switch to
			// local offers, and anything else switches back to shipping. Offer lists always carry
			// a header, so the list adapter is a HeaderViewListAdapter.
			CategoryListView lv = (CategoryListView) currentHolder.getView().findViewById(
					R.id.list);
			if (((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter() instanceof ShippingOffersListAdapter) {
				final LocalOffersListAdapter adapter = new LocalOffersListAdapter(
						getApplication().getApplicationContext());

				new AsyncTask<ProductInfo, Void, Integer>() {
					protected Integer doInBackground(ProductInfo... params) {

						// The radius string is cut before " km" and parsed, so "25 km" gives 25.
						int intRadius = Torvirel.safeParseInt(Torvirel
								.getCurrentRadius().substring(
										0,
										Torvirel.getCurrentRadius().indexOf(
												" km")));

						// Without a location fix the search is centred on the saved zip code;
						// otherwise it uses the current location.
						if (Torvirel.getCurrentLocation() == null) {
							adapter.initWithProduct(params[0], Preferences.VALID_OFFER_SORTINGS[2],
									intRadius, Torvirel.getCurrentZip());
						} else {
							adapter.initWithProduct(params[0], Preferences.VALID_OFFER_SORTINGS[2],
									intRadius, Torvirel.getCurrentLocation());
						}

						// Called only for its side effects; the result is not used
						adapter.getProduct().getFeatures();

						return intRadius;
					}

					protected void onPostExecute(Integer intRadius) {
						adapter.updateEntries();

						newContentView = createNewLocalOffersView(adapter);

						Button localSettings = (Button) newContentView
								.findViewById(R.id.localsettings);

						// The settings button shows the zip code, or "----" when none is set, or
						// "GPS", with the radius on a second line.
						if (Torvirel.getCurrentLocation() == null) {
							localSettings.setText(getString(R.string.zip)
									+ ": "
									+ ((Torvirel.getCurrentZip() != null) ? Torvirel
											.getCurrentZip() : "----") + "\n"
									+ Torvirel.getCurrentRadius());
						} else {
							localSettings.setText("GPS\n"
									+ Torvirel.getCurrentRadius());
						}

						// Only the holder's view is replaced; its product and the stack stay as
						// they were.
						currentHolder.setView(newContentView);
						setContentView(newContentView);

						// With no saved zip code the location dialog opens straight away so the
						// user can set one.
						if (Torvirel.getCurrentZip() == null) {
						TPLocationDialog localOfferSettingsDialog = new TPLocationDialog(
								newContentView,
								currentHolder);
						localOfferSettingsDialog
								.show(getSupportFragmentManager(), null);
						}
					}
				}.execute(currentHolder.getProduct());
			} else {
				final ShippingOffersListAdapter adapter = new ShippingOffersListAdapter(
						getApplication().getApplicationContext());

				new AsyncTask<ProductInfo, Void, Void>() {
					protected Void doInBackground(ProductInfo... params) {
						adapter.initWithProduct(params[0], null);
						return null;
					}

					protected void onPostExecute(Void result) {
						adapter.updateEntries();

						newContentView = createNewShippingOffersView(adapter);
						currentHolder.setView(newContentView);
						setContentView(newContentView);
					}
				}.execute(currentHolder.getProduct());
			}
		}
	}

	/**
	 * Offers add or remove bookmark for a long-pressed product row. Dummy products and rows that
	 * are not products get no menu items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenuInfo info) {
		super.onCreateContextMenu(menu, view, info);

		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) info;
		Object obj = ((ListView) view).getAdapter().getItem(acmi.position);

		if (obj instanceof ProductInfo) {
			ProductInfo prod = (ProductInfo) obj;
			if (prod.isDummy()) {
				return;
			}

			if (Torvirel.getBookmarks().contains(prod.getDbId())) {
				menu.add(ContextMenu.NONE, REMOVE_ITEM_ID, ContextMenu.NONE,
						R.string.remove_bookmark);
			} else {
				menu.add(ContextMenu.NONE, ADD_ITEM_ID, ContextMenu.NONE,
						R.string.add_bookmark);
			}
		}
	}

	/**
	 * Looks the product up again from the current list's adapter at the menu's position. Only
	 * product rows get a menu, so the cast expects a ProductInfo there.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		ListAdapter adapter = ((ListView) currentHolder.getView().findViewById(
				R.id.list)).getAdapter();
		ProductInfo prod = (ProductInfo) adapter.getItem(acmi.position);

		switch (item.getItemId()) {
		case ADD_ITEM_ID:
			Torvirel.getBookmarks().add(prod.getDbId());
			return true;
		case REMOVE_ITEM_ID:
			Torvirel.getBookmarks().remove(prod.getDbId());
			return true;
		}

		return true;
	}

	/**
	 * Back pops one screen while the stack is non-empty. With an empty stack, returning false
	 * leaves Back to the default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && adapterStack.size() > 0) {
			if ((currentHolder.getView().getId() == R.id.datasheetlayout
					|| currentHolder.getView().getId() == R.id.pricechartlayout)) {
				currentHolder.getView().startAnimation(zoomOutAnim);
				currentHolder = adapterStack.pop();
				setContentView(currentHolder.getView());
				currentHolder.getView().startAnimation(zoomInAnim);
			} else {
				currentHolder.getView().startAnimation(slideRightOutAnim);
				currentHolder = adapterStack.pop();
				setContentView(currentHolder.getView());
				// The listener is attached only to this animation, so onAnimationEnd can refocus
				// the search field and refresh the restored list.
				slideRightInAnim.setAnimationListener(this);
				currentHolder.getView().startAnimation(slideRightInAnim);
			}

			return true;
		} else {
			return false;
		}
	}

	public void afterTextChanged(Editable s) {
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Each keystroke restarts the 800 ms timer with the trimmed text. A trailing newline also
	 * hides the keyboard, and trim drops that newline from the query.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		searchTimer.cancel();
		searchString = s.toString().trim();
		searchTimer.start();

		if (s.toString().endsWith("\n")) {
			EditText text = (EditText) findViewById(R.id.searchinput);
			InputMethodManager imm = (InputMethodManager) getApplication()
					.getApplicationContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
		}
	}

	/**
	 * Shows the keyboard when the search field gains focus and hides it when the field loses
	 * focus. Focus changes of other views are ignored.
	 */
	public void onFocusChange(View view, boolean hasFocus) {
		EditText text = (EditText) findViewById(R.id.searchinput);
		InputMethodManager imm = (InputMethodManager) getApplication()
				.getApplicationContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);

		if (view == text) {
			if (hasFocus) {
				imm.showSoftInput(text, 0);
			} else {
				imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
			}
		}
	}

	public void onAnimationRepeat(Animation animation) {

	}

	public void onAnimationStart(Animation animation) {
	}

	/**
	 * After Back reaches a search screen the field is refocused, which shows the keyboard again
	 * through onFocusChange. The restored list's adapter, unwrapped from any wrapper, must be a
	 * DataSetObserverHandler, and is told its data changed so the rows redraw.
	 */
	public void onAnimationEnd(Animation animation) {
		if (animation == slideRightInAnim) {
			EditText text = (EditText) findViewById(R.id.searchinput);
			if (text != null && !text.hasFocus()) {
				text.requestFocus();
			}
		}

		ListView lv = (ListView) currentHolder.getView().findViewById(R.id.list);
		if (lv != null) {
			DataSetObserverHandler adapter;
			if (lv.getAdapter() instanceof WrapperListAdapter) {
				adapter = (DataSetObserverHandler) ((WrapperListAdapter) lv
						.getAdapter()).getWrappedAdapter();
			} else {
				adapter = (DataSetObserverHandler) lv.getAdapter();
			}

			adapter.notifyDataSetChanged();
		}

	}

	
	/**
	 * Builds the list header and adds it. Real products get their name, features, image with an
	 * overlay, and data sheet, price chart and local offers buttons. Dummy products get the plain
	 * search header. The column titles are set in both cases.
	 */
	private void fillShippingOffersViewHeader(final ListView lv, final ProductInfo product) {
		View header;
		
		if (!product.isDummy()) {
			header = li.inflate(R.layout.offerlistheader, null);

			((TextView) header.findViewById(R.id.productname)).setText(product.getName());
			((TextView) header.findViewById(R.id.productfeatures)).setText(product.getFeatures());

			final ImageView productImage = (ImageView) header.findViewById(R.id.productimg);

			new AsyncTask<Void, Void, BitmapDrawable>() {
				
				protected BitmapDrawable doInBackground(Void... params) {
					// Falls back to the no-picture drawable when the product has no image. FILL
					// gravity stretches the bitmap to the layer's bounds.
					BitmapDrawable resizedDrawable = (BitmapDrawable) product.getImage();
					if (resizedDrawable == null) {
						resizedDrawable = (BitmapDrawable) ContextCompat.getDrawable(getParent(), R.drawable.sorry_no_picture);
					}
					resizedDrawable.setGravity(Gravity.FILL);

					return resizedDrawable;
				}
				
				protected void onPostExecute(BitmapDrawable resizedDrawable) {
					Drawable overlayDrawable;
					// The magnifier overlay and the click listener are used only when a large
					// image exists.
					if (product.hasLargeImage()) {
						overlayDrawable = ContextCompat.getDrawable(getParent(), R.drawable.c4d2dc_100x100_lupe);
						productImage.setOnClickListener(CategoryViewController.this);
					} else {
						overlayDrawable = ContextCompat.getDrawable(getParent(), R.drawable.c4d2dc_100x100);
					}
					// The bitmap sits underneath, with the overlay frame drawn on top.
					Drawable layers[] = new Drawable[2];
					layers[0] = resizedDrawable;
					layers[1] = overlayDrawable;
					LayerDrawable draw = new LayerDrawable(layers); 
					productImage.setImageDrawable(draw);
				}

			
			}.execute();

			ImageButton datasheetButton = (ImageButton) header
					.findViewById(R.id.datasheetbutton);
			// An unavailable data sheet button is disabled and drawn at half opacity (alpha 128 of
			// 255); an available one is enabled and fully opaque.
			if (product.hasDataSheet()) {
				datasheetButton.setEnabled(true);
				(datasheetButton.getDrawable()).setAlpha(255);
				datasheetButton.setOnClickListener(this);
			} else {
				datasheetButton.setEnabled(false);
				(datasheetButton.getDrawable()).setAlpha(128);
			}

			ImageButton chartButton = (ImageButton) header
					.findViewById(R.id.pricechartbutton);
			// Books and music get neither a price chart nor local offers.
			if (product.isBook() || product.isMusic()) {
				chartButton.setEnabled(false);
				(chartButton.getDrawable()).setAlpha(128);
			} else {
				chartButton.setOnClickListener(this);
			}

			Button localOffersButton = (Button) header
					.findViewById(R.id.localofferstoggle);
			if (product.isBook() || product.isMusic()) {
				localOffersButton.setEnabled(false);
				// A semi-transparent text colour marks the local offers button as disabled.
				localOffersButton.setTextColor(Color.argb(128, 255, 250, 250));
			} else {
				localOffersButton.setOnClickListener(this);
			}
		} else {
			header = li.inflate(R.layout.searchofferlistheader, null);
		}

		((TextView) header.findViewById(R.id.description))
				.setText(R.string.description);
		((TextView) header.findViewById(R.id.avail)).setText(R.string.avail);
		((TextView) header.findViewById(R.id.price))
				.setText(R.string.shippingPrice);

		// The header is added before the caller sets the adapter, so it appears above the offer
		// rows.
		lv.addHeaderView(header);
	}

	/**
	 * Mirrors the shipping header for local offers, with no dummy variant. It adds the location
	 * settings button and always enables the local offers toggle so the user can switch back. The
	 * columns are titled address, availability and pickup price.
	 */
	private void fillLocalOffersViewHeader(ListView lv, final ProductInfo product) {
		View header = li.inflate(R.layout.local_offerlistheader, null);

		((TextView) header.findViewById(R.id.productname)).setText(product
				.getName());
		((TextView) header.findViewById(R.id.productfeatures)).setText(product
				.getFeatures());

		((Button) header.findViewById(R.id.localsettings)).setOnClickListener(this);
		
		final ImageView productImage = (ImageView) header
				.findViewById(R.id.productimg);
		
		new AsyncTask<Void, Void, BitmapDrawable>() {
			protected BitmapDrawable doInBackground(Void... params) {
				BitmapDrawable resizedDrawable = (BitmapDrawable) product.getImage();
				if (resizedDrawable == null) {
					resizedDrawable = (BitmapDrawable) ContextCompat.getDrawable(getParent(), R.drawable.sorry_no_picture);
				}
				resizedDrawable.setGravity(Gravity.FILL);

				return resizedDrawable;
			}
			
			protected void onPostExecute(BitmapDrawable resizedDrawable) {
				Drawable overlayDrawable;
				if (product.hasLargeImage()) {
					overlayDrawable = ContextCompat.getDrawable(getParent(), R.drawable.c4d2dc_100x100_lupe);
					productImage.setOnClickListener(CategoryViewController.this);
				} else {
					overlayDrawable = ContextCompat.getDrawable(getParent(), R.drawable.c4d2dc_100x100);
				}

				Drawable layers[] = new Drawable[2];
				layers[0] = resizedDrawable;
				layers[1] = overlayDrawable;
				LayerDrawable draw = new LayerDrawable(layers); 
				productImage.setImageDrawable(draw);
			}

		}.execute();

		ImageButton datasheetButton = (ImageButton) header
				.findViewById(R.id.datasheetbutton);
		if (product.hasDataSheet()) {
			datasheetButton.setEnabled(true);
			(datasheetButton.getDrawable()).setAlpha(255);
			datasheetButton.setOnClickListener(this);
		} else {
			datasheetButton.setEnabled(false);
			(datasheetButton.getDrawable()).setAlpha(128);
		}

		ImageButton chartButton = (ImageButton) header
				.findViewById(R.id.pricechartbutton);
		if (product.isBook() || product.isMusic()) {
			chartButton.setEnabled(false);
			(chartButton.getDrawable()).setAlpha(128);
		} else {
			chartButton.setOnClickListener(this);
		}

		Button localOffersButton = (Button) header
				.findViewById(R.id.localofferstoggle);
		localOffersButton.setOnClickListener(this);

		((TextView) header.findViewById(R.id.description)).setText(R.string.shop_address);
		((TextView) header.findViewById(R.id.avail)).setText(R.string.avail);
		((TextView) header.findViewById(R.id.price)).setText(R.string.pickup_price);

		lv.addHeaderView(header);
	}

	
	/**
	 * Cancels any pending search, then posts the rebuild to the window so it runs on the
	 * main thread after the current event. Clearing adapterStack first is what lets initializeView
	 * rebuild the first screen.
	 */
	public void preferencesChanged() {
		searchTimer.cancel();

		
		// Posted to the window, since the first screen may still be loading, with no holder yet.
		getWindow().getDecorView().post(new Runnable() {
			
			public void run() {
				adapterStack.clear();
				initializeView();

				if (currentDialogId != -1) {
					dismissDialog(currentDialogId);
				}
			}
		});
	}
}
