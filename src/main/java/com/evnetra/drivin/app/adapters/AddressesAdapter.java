/*
 * Binds a route's stops into a draggable, filterable list with two row kinds: rows whose type
 * equals "deposit" ignoring case get the deposit layout and trip buttons, and all other rows get
 * the address layout. The constructor sets the item list, while setRoute separately copies the
 * route's addresses into originalList. The filter searches originalList, restores it when the
 * query is empty and replaces mItemList with the result. Binding reads the current appSettings,
 * route, isStarted, mDragMode and mShouldCollapse, and no setter refreshes the list, so their
 * changes appear only when rows are bound again. Taps, button presses and trip expansion go back
 * through AddressesSelectedListener, while collapsing an address row flips that Address's flag and
 * rebinds only that row.
 */
package com.evnetra.drivin.app.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.evnetra.drivin.app.R;
import com.evnetra.drivin.app.model.Address;
import com.evnetra.drivin.app.model.AppSettings;
import com.evnetra.drivin.app.model.Orden;
import com.evnetra.drivin.app.model.Route;
import com.evnetra.drivin.app.model.Time_windows;
import com.evnetra.drivin.app.session.SessionCache;
import com.evnetra.drivin.app.utils.DateUtils;
import com.woxthebox.draglistview.DragItemAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class AddressesAdapter extends DragItemAdapter<Address, DragItemAdapter.ViewHolder> implements Filterable {

  private static String TAG = AddressesAdapter.class.getSimpleName();

  private int mLayoutId;
  private int mGrabHandleId;
  private Context mContext;
  private AddressesSelectedListener mListener;
  private boolean mShouldCollapse;
  /**
   * Set only by setRoute and false until then; bindDeposit hides every deposit action button while
   * it is false.
   */
  private boolean isStarted;
  private boolean mDragOnLongPress;
  private Route route;
  /**
   * While true, address rows show the move icon and the deposit action and accept buttons ignore
   * taps.
   */
  private boolean mDragMode = false;
  /**
   * Unfiltered source for getFilter, filled only by setRoute, so it stays empty until a route with
   * addresses is set.
   */
  private List<Address> originalList = new ArrayList<>();
  private AppSettings appSettings;

  private final boolean is_assistant;

  private static final int VIEW_TYPE_WAREHOUSE = 0;
  private static final int VIEW_TYPE_SERVICE = 1;
  private static final String VIEW_TYPE_WAREHOUSE_STRING = "deposit";


  /**
   * Callbacks for row taps and deposit buttons; the adapter only reports events and leaves route
   * changes to the listener.
   */
  public interface AddressesSelectedListener {

  void onAddressSelected(Address recipient);
  void onAddressInfoSelected(Address recipient);
  void onActionButtonDepositSelected(Address recipient);
  /**
   * isExpand receives the deposit Address's collapsed flag as read at bind time, so true means the
   * trip is collapsed now.
   */
  void onExpandTrip(boolean isExpand, int tripNumber);
  void onAcceptTrip(Address address);

  }

  /**
   * Stable ids are enabled before the list is set, so getUniqueItemId decides row identity from
   * the start; originalList and isStarted are not filled here but by setRoute.
   */
  public AddressesAdapter(ArrayList<Address> addresses, int layoutId, int grabHandleId,
      boolean dragOnLongPress, Context context, boolean shouldCollapse,
      AddressesSelectedListener addressesSelectedListener, boolean is_assistant,
      AppSettings appSettings, Route route) {

    mLayoutId = layoutId;
    mGrabHandleId = grabHandleId;
    mDragOnLongPress = dragOnLongPress;
    mContext = context;
    mShouldCollapse = shouldCollapse;
    mListener = addressesSelectedListener;
    this.is_assistant = is_assistant;
    this.appSettings = appSettings;
    this.route = route;
    setHasStableIds(true);
    setItemList(addresses);
  }

  @Override
  public long getUniqueItemId(int position) {
    // The id is the hash of the recycler id followed by the trip number as text, for example "a1"
    // and trip 2 give "a12".hashCode(), so the same stop appears as separate rows in different
    // trips.
    Address recipient =  mItemList.get(position);
    return ( recipient.getmRecyclerId()+ String.valueOf(recipient.getTripNumber()) ).hashCode();
  }

  public void setDragMode(boolean dragMode) {
    mDragMode = dragMode;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Deposit rows always use list_item_deposit, while other rows use the layout passed to the
    // constructor; both holders get the same grab handle id.
    if (viewType == VIEW_TYPE_WAREHOUSE) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_deposit, parent,
          false);
      return new ViewHolderDeposit(view);
    } else {

      View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent,
          false);
      return new ViewHolderAddress (view);
    }
  }

  class ViewHolderAddress extends DragItemAdapter.ViewHolder {

    final TextView mAddressText, txt_area_level_3;
    final TextView mAddress2Text;
    final TextView mAddressETA;
    final TextView mAddressTitleETA;
    final TextView mAddressPosition;

    final LinearLayout mItemLayout;
    final ImageView mItemImagePOD;
    final ImageView mItemImageDrag;
    final TextView mItemAsterisk;
    final CardView cardView;

    public final TextView mTextView_ventanaH;
    private final TextView mTextView_ventanaH_end;
    final View mImageButton_info;
    final View mSubview;
    final View mainLayout;
    final ImageView mImageView_arrow;
    final ImageView mImageView_check;
    final View background_transparent;

    ViewHolderAddress(View itemView) {

      // Passing the grab handle id and long-press flag lets the drag list start drags from this
      // row.
      super(itemView, mGrabHandleId, mDragOnLongPress);

      mAddressText = itemView.findViewById(R.id.txt_address);
      mAddress2Text = itemView.findViewById(R.id.txt_address2);
      mAddressETA = itemView.findViewById(R.id.txt_eta);
      mAddressTitleETA = itemView.findViewById(R.id.title_eta);
      mAddressPosition = itemView.findViewById(R.id.txt_position_beta);
      mItemLayout = itemView.findViewById(R.id.layout_item_route_id);
      mItemImagePOD = itemView.findViewById(R.id.routes_logo_pod);
      mItemImageDrag = itemView.findViewById(R.id.img_drag_address);
      mItemAsterisk = itemView.findViewById(R.id.txt_asterisk);
      cardView = itemView.findViewById(R.id.card_view);
      mTextView_ventanaH = itemView.findViewById(R.id.mTextView_ventanaH);
      mTextView_ventanaH_end = itemView.findViewById(R.id.mTextView_ventanaH_end);
      mImageButton_info = itemView.findViewById(R.id.mImageButton_info);
      txt_area_level_3 = itemView.findViewById(R.id.txt_area_level_3);
      mSubview = itemView.findViewById(R.id.mSubview);
      mainLayout = itemView.findViewById(R.id.mainLayout);
      mImageView_arrow = itemView.findViewById(R.id.mImageView_arrow);
      mImageView_check = itemView.findViewById(R.id.mImageView_check);
      background_transparent = itemView.findViewById(R.id.background_transparent);
    }
  }

  class ViewHolderDeposit extends DragItemAdapter.ViewHolder {
    final TextView mAddressText;
    final TextView mAddressETA;
    final TextView mTextView_show_more;
    final Button mButtonAcceptTrip;
    final CardView cardView;
    final Button mButton_action;
    final TextView mTextView_tripNumber;
    final ImageView img_drag_address;

    ViewHolderDeposit(View itemView) {

      super(itemView, mGrabHandleId, mDragOnLongPress);

      mAddressText = itemView.findViewById(R.id.txt_address);
      mAddressETA = itemView.findViewById(R.id.mTextview_eta);
      mTextView_show_more = itemView.findViewById(R.id.mTextView_show_more);
      mButtonAcceptTrip = itemView.findViewById(R.id.mButtonAcceptTrip);
      cardView = itemView.findViewById(R.id.card_view);
      mButton_action = itemView.findViewById(R.id.mButton_action);
      mTextView_tripNumber = itemView.findViewById(R.id.mTextView_tripNumber);
      img_drag_address = itemView.findViewById(R.id.img_drag_address);

    }
  }

  /**
   * The settings object is replaced along with the flag, and nothing is notified, so visible rows
   * keep their old state until rebound.
   */
  public void setShouldCollapse(boolean shouldCollapse_val, AppSettings appSettings) {
    this.appSettings = appSettings;
    this.mShouldCollapse = shouldCollapse_val;
  }

  public void setRoute(Route route) {
    // route must be non-null; when its addresses are null the previous originalList is kept
    // unchanged.
    this.isStarted = route.getIsStarted();
    this.route = route;
    if (route.getAddresses() != null) {
      this.originalList.clear();
      this.originalList.addAll(route.getAddresses());
    }
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, final int position) {
    super.onBindViewHolder(holder, position);

    final Address address = mItemList.get(position);

    // The view type comes from getItemViewType, so each holder is cast to the class created for
    // that same type.
    switch (holder.getItemViewType()) {
      case VIEW_TYPE_WAREHOUSE:
        bindDeposit((ViewHolderDeposit) holder, address, position);
        break;
      case VIEW_TYPE_SERVICE:  bindAddress((ViewHolderAddress) holder, address, position);
    }

  }

  private void bindAddress(final ViewHolderAddress holder, final Address mAddress, final int position) {

    holder.mAddressText.setText(mAddress.getAddress_1());

    // The dimming overlay shows only when force-sequence is on and the stop is started, not
    // finished, not closed and not available; every other case hides it so a reused row does not
    // keep an old overlay.
    if (appSettings.isForce_sequence() && mAddress.getIsStarted() && !mAddress.getIsFinished() && !mAddress.getClosed()) {
      if (mAddress.isIs_available()) {
        holder.background_transparent.setVisibility(View.GONE);
      } else {
        holder.background_transparent.setVisibility(View.VISIBLE);
      }
    } else {
      holder.background_transparent.setVisibility(View.GONE);
    }

    if (!mAddress.getIsGeoref()) {
      holder.mAddressText.setTextColor(mContext.getResources().getColor(R.color.route_non_georef_item));
    } else {
      holder.mAddressText.setTextColor(mContext.getResources().getColor(R.color.black_color));
    }

    holder.mAddress2Text.setText(mAddress.getAddress_2());
    // Only a null second line hides the view; an empty string keeps it visible but blank.
    holder.mAddress2Text.setVisibility(mAddress.getAddress_2() != null ? View.VISIBLE : View.GONE);

    holder.txt_area_level_3.setText(mAddress.getmAreaLevel3());

    String  eta = "";

    try {
      // On any formatting exception the ETA falls back to the first five characters of the
      // human-readable time, for example "14:30:00" gives "14:30"; that fallback needs a string of
      // at least five characters.
      eta = DateUtils.formatETATimeUTC(mContext, mAddress.getDelivery_time());
    } catch (Exception e) {
      e.printStackTrace();
      eta = mAddress.getDelivery_time_human().substring(0, 5);
    }

    // For a closed stop with an edited timestamp, the string is parsed as epoch milliseconds and
    // shown as HH:mm in the device's time zone, replacing the planned ETA; a non-numeric value
    // throws NumberFormatException.
    if ( mAddress.getNullableEditedTimestamp() != null && mAddress.getClosed()) {

      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(Long.parseLong(mAddress.getNullableEditedTimestamp()));
      eta = DateFormat.format("HH:mm", cal).toString();

    }

    holder.mAddressETA.setText(eta);

    // Up to two time windows are shown, and a slot view is hidden when its window is absent. When
    // the list is null, both views are hidden.
    if ( mAddress.getTime_windows() != null ) {

      if (mAddress.getTime_windows().size() > 0 && mAddress.getTime_windows().get(0) != null) {
        holder.mTextView_ventanaH.setVisibility(View.VISIBLE);
        setColorTimeWindow(mAddress, mAddress.getTime_windows().get(0).getStart(), mAddress.getTime_windows().get(0).getEnd(), holder.mTextView_ventanaH);
      } else {
        holder.mTextView_ventanaH.setVisibility(View.GONE);
      }

      if (mAddress.getTime_windows().size() > 1 && mAddress.getTime_windows().get(1) != null) {
        holder.mTextView_ventanaH_end.setVisibility(View.VISIBLE);
        setColorTimeWindow(mAddress, mAddress.getTime_windows().get(1).getStart(), mAddress.getTime_windows().get(1).getEnd(), holder.mTextView_ventanaH_end);
      } else {
        holder.mTextView_ventanaH_end.setVisibility(View.GONE);
      }

    } else {
      holder.mTextView_ventanaH.setVisibility(View.GONE);
      holder.mTextView_ventanaH_end.setVisibility(View.GONE);
    }

    // The number shown is the stop's original position, so it does not change when rows are
    // dragged or filtered.
    holder.mAddressPosition.setText(String.valueOf(mAddress.getOriginalPosition()));

    // Outside drag mode the handle icon shows the order type: more than one type id gives the
    // pick+delivery icon, a single 1 gives delivery, a single 2 gives pick, and otherwise
    // checkpoints get a status icon. In drag mode, when the type ids are null, or when no other
    // case applies, the move icon is shown.
    if (   mAddress.getOrderTypeIds() != null &&  !mDragMode ) {

      if (mAddress.getOrderTypeIds().size() > 1) {
        holder.mItemImageDrag.setImageDrawable(
            ContextCompat.getDrawable(mContext, R.drawable.drivin_pick_delivery_icon));
      } else if (mAddress.getOrderTypeIds().size() > 0 && mAddress.getOrderTypeIds().get(0) == 1) {
        holder.mItemImageDrag.setImageDrawable(
            ContextCompat.getDrawable(mContext, R.drawable.drivin_delivery));
      } else if (mAddress.getOrderTypeIds().size() > 0 && mAddress.getOrderTypeIds().get(0) == 2) {
        holder.mItemImageDrag
            .setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.drivin_pick));
      } else if (mAddress.isCheckpoint()){
        // Status 1 shows pending, 2 approved and 3 partial, and any other value keeps the rejected
        // icon set as the default.
        int addressStatus = getAddressStatus(mAddress.getOrders());
        int resId = R.drawable.ic_checkpoint_rejected;
        switch (addressStatus) {
          case 1:
            resId = R.drawable.ic_checkpoint_pending;  break;
          case 2:
            resId = R.drawable.ic_checkpoint_approved; break;
          case 3:
            resId = R.drawable.ic_checkpoint_partial;  break;
        }
        holder.mItemImageDrag
                .setImageDrawable(ContextCompat.getDrawable(mContext, resId));
      } else {
        holder.mItemImageDrag.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.move_address_01));
      }
      } else {
        holder.mItemImageDrag.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.move_address_01));
    }

    // INVISIBLE rather than GONE keeps the asterisk's space, so the layout does not shift between
    // revisit and normal stops.
    holder.mItemAsterisk.setVisibility ( mAddress.getRevisit() ? View.VISIBLE : View.INVISIBLE );

    // Both branches set the card color, POD icon, ETA title and check mark, so a reused holder
    // never keeps a previous stop's closed or open look; a closed stop shows the check only when
    // it has no pending update.
    if ( mAddress.getClosed() ){

      if ( mAddress.getRevisit() ) {
        holder.cardView.setCardBackgroundColor(ContextCompat.getColor ( mContext, R.color.route_closed_item ));
      } else {
        holder.cardView.setCardBackgroundColor(
            ContextCompat.getColor(mContext, R.color.route_closed_item));
      }
      holder.mItemImagePOD.setVisibility( View.VISIBLE );
      holder.mAddressTitleETA.setVisibility( View.INVISIBLE );

      if (mAddress.getShouldUpdate()) {
        holder.mImageView_check.setVisibility(View.INVISIBLE);
      } else {
        holder.mImageView_check.setVisibility(View.VISIBLE);
      }

    } else {

      holder.mAddressTitleETA.setVisibility( View.VISIBLE );
      holder.cardView.setCardBackgroundColor(ContextCompat.getColor ( mContext, R.color.white_color ));
      holder.mItemImagePOD.setVisibility( View.INVISIBLE );
      holder.mImageView_check.setVisibility(View.INVISIBLE);

    }

    holder.cardView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The item is looked up at tap time by the position captured at bind time, so it reports
        // whatever address occupies that index in mItemList then.
        mListener.onAddressSelected(mItemList.get(position));
      }
    });

    holder.mImageButton_info.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mListener.onAddressInfoSelected(mItemList.get(position));
      }
    });

    // The flag is read once at bind; a tap stores its opposite on the Address and rebinds just
    // this row, which then redraws the subview and arrow from the new value.
    final boolean collapsed = mAddress.isCollapsed();
      if (mShouldCollapse) {

        holder.mSubview.setVisibility(collapsed ? View.GONE : View.VISIBLE);
        holder.mImageView_arrow.setVisibility(View.VISIBLE);
        holder.mImageView_arrow
            .setBackgroundResource(collapsed ? R.drawable.ic_arrow_drop_down_black_24dp
                : R.drawable.ic_arrow_drop_up_black_24dp);
        holder.mainLayout.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
              mAddress.setCollapsed(!collapsed);
              notifyItemChanged(position);
          }
        });
      } else {
        holder.mSubview.setVisibility(View.VISIBLE);
        holder.mImageView_arrow.setVisibility(View.INVISIBLE);
      }

    // The tag carries the bound Address so code holding only the row view can reach its stop.
    holder.itemView.setTag(mItemList.get(position));
  }

  private void bindDeposit(final ViewHolderDeposit holder, final Address mAddress, final int position) {

    Log.i(TAG, "bindDeposit: " +"  position: "+position);
    holder.mAddressText.setText( mAddress.getAddress_1());
    if (!mAddress.getIsGeoref()) {
      holder.mAddressText.setTextColor(mContext.getResources().getColor(R.color.route_non_georef_item));
    } else {
      holder.mAddressText.setTextColor(mContext.getResources().getColor(R.color.black_color));
    }
    // The ETA starts as the first five characters of the human-readable time; unlike address rows,
    // any edited timestamp replaces it even when the deposit is not closed.
    String  eta =  mAddress.getDelivery_time_human().substring(0, 5);
    if ( mAddress.getNullableEditedTimestamp() != null) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(Long.parseLong(mAddress.getNullableEditedTimestamp()));
        eta = DateFormat.format("HH:mm", cal).toString();

    }
    holder.mAddressETA.setText( eta);

    holder.mTextView_tripNumber.setText( String.valueOf(mAddress.getTripNumber()) );

    // A deposit with position above zero gets the end-trip button states, and position zero gets
    // the start or load-confirmation states.
    if ( mAddress.getPosition() > 0) {
      Log.i(TAG, "bindDeposit: final " + mAddress.getTripNumber() + ", iniciado: " + mAddress.getIsStarted() + ", finalizado: " + mAddress.getIsFinished());

      // In a no-deposit scenario the card cannot be tapped; route must be non-null here because
      // its scenario is read directly.
      if (!this.route.getScenario().getNo_deposit()) {
        holder.cardView.setEnabled(true);
        holder.cardView.setClickable(true);
      } else {
        holder.cardView.setEnabled(false);
        holder.cardView.setClickable(false);
      }
      holder.mButton_action.setVisibility(View.VISIBLE);
      // A started and finished trip shows the grey ended label, a started one the red end label,
      // and one not yet started hides the button.
      if (mAddress.getIsStarted() && mAddress.getIsFinished()) {
        holder.mButton_action.setText(mContext.getString(R.string.ended_trip));
        holder.mButton_action.setBackgroundResource(R.drawable.roundcorner_grey);
      } else if (mAddress.getIsStarted()) {
          holder.mButton_action.setText(mContext.getString(R.string.end_trip));
          holder.mButton_action.setBackgroundResource(R.drawable.roundcorner_red);
      } else {
        holder.mButton_action.setVisibility(View.GONE);
      }
    } else {

      Log.i(TAG, "bindDeposit inicio: " + mAddress.getTripNumber() + ", iniciado: " + mAddress.getIsStarted() + ", finalizado: " + mAddress.getIsFinished());
      holder.cardView.setClickable(false);
      holder.cardView.setEnabled(false);
      // A start button shows for an unstarted deposit in the first item's trip, or when the row
      // above is finished and from another trip; for example trip 1's last row finished at index 4
      // lets trip 2's start deposit at index 5 show it. The position check keeps isNextToBeStarted
      // from reading index -1.
      if ((!mAddress.getIsStarted() && mAddress.getTripNumber() == mItemList.get(0).getTripNumber()) || (position!=0 && !mAddress.getIsStarted() && isNextToBeStarted(mAddress, position)) ){

        holder.mButton_action.setVisibility(View.VISIBLE);
        // This reads load confirmation from the session cache's settings rather than the
        // appSettings field; an unloaded trip then asks for load confirmation before starting.
        if (SessionCache.getCache(mContext).getAppSettings().getLoadConfirmation() && !mAddress.getIs_loaded()) {
          holder.mButton_action.setText(mContext.getString(R.string.confirm_loading));

        } else {
          holder.mButton_action.setText(mContext.getString(R.string.init_trip));
        }

        holder.mButton_action.setBackgroundResource(R.drawable.roundcorner_green);
      } else {
        holder.mButton_action.setVisibility(View.GONE);
      }

    }

    // The accept button shows only on a starting deposit of a route that exists and is unfinished,
    // for a user who is not an assistant, when settings allow accepting and the trip is not yet
    // accepted.
    if ( route != null && !route.getIsFinished() && !is_assistant && appSettings.isAllow_accept_route() &&
        !mAddress.is_accepted && mAddress.getPosition()==0) {
      holder.mButtonAcceptTrip.setVisibility(View.VISIBLE);
    } else {
      holder.mButtonAcceptTrip.setVisibility(View.GONE);
    }

    // The action button keeps the state chosen above only when the route has started, the user is
    // not an assistant and the accept button is hidden; every other case hides it.
    if (isStarted && !is_assistant && holder.mButtonAcceptTrip.getVisibility() != View.VISIBLE) {
    } else {
      holder.mButton_action.setVisibility(View.GONE);
    }

    // Accept and action taps are dropped while drag mode is on, but a card tap below still reports
    // the address.
    holder.mButtonAcceptTrip.setOnClickListener(view -> {
      if (!mDragMode) {
        mListener.onAcceptTrip(mAddress);
      }
    });

    (holder.mButton_action).setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mDragMode) {
                mListener.onActionButtonDepositSelected(mAddress);
            }
        }
    });

    holder.cardView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mListener.onAddressSelected(mItemList.get(position));
        }
    });

    // The show-more text reflects the collapsed flag read now, and its tap passes that flag and
    // the Address's VRT to the listener, which decides what to expand.
    if (mShouldCollapse) {
      final boolean collapsed = mAddress.isCollapsed();
      holder.mTextView_show_more.setVisibility(View.VISIBLE);
      holder.mTextView_show_more
          .setText(collapsed ? R.string.expand_all : R.string.collapse_all);
      holder.mTextView_show_more.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          mListener.onExpandTrip(collapsed, mAddress.getVRT());
        }
      });
    } else {
      holder.mTextView_show_more.setVisibility(View.INVISIBLE);
    }


    // In a no-deposit scenario the address text, drag handle and ETA of deposit rows are hidden,
    // leaving the trip number and buttons.
    if (route.getScenario().getNo_deposit()) {
      holder.mAddressText.setVisibility(View.GONE);
      holder.img_drag_address.setVisibility(View.GONE);
      holder.mAddressETA.setVisibility(View.GONE);
    }

  }

  /**
   * Needs position of at least 1; it is true when the row above is finished and belongs to a
   * different trip, meaning this deposit starts the next trip.
   */
  private boolean isNextToBeStarted(Address mAddress, int position) {
    Address previousAddress = mItemList.get(position - 1);
    return previousAddress.getIsFinished() && previousAddress.getTripNumber() != mAddress.getTripNumber();
  }

  @Override
  public Filter getFilter() {
    return new Filter() {

      @Override
      protected void publishResults(CharSequence constraint, FilterResults results) {
        // The filtered list replaces mItemList itself, and the whole list is redrawn.
        mItemList = (List<Address>) results.values;
        notifyDataSetChanged();
      }

      @Override
      protected FilterResults performFiltering(CharSequence constraint) {

        List<Address>  filteredResults = null;
        // An empty query puts originalList itself back as the item list, so the shown list is the
        // same object that setRoute fills.
        if (constraint.length() == 0) {
          filteredResults = originalList;
        } else {
          filteredResults = getFilteredResults(constraint.toString().toLowerCase());
        }

        FilterResults results = new FilterResults();
        results.values = filteredResults;
        return results;
      }
    };
  }

  /**
   * Deposit items are always left out; any other item is added once when the lowercase query
   * occurs in its address line, code, name or area level 3, for example "main" matches "12 Main
   * St". Callers pass the query already lowercased.
   */
  private List<Address> getFilteredResults(String constraint) {
    List<Address> results = new ArrayList<>();

    for (Address item : originalList) {

      if (!item.isDeposit()) {
        if (item.getAddress_1() != null && item.getAddress_1().toLowerCase().contains(constraint)) {
            results.add(item);
        } else if ((item.getCode() != null && item.getCode().toLowerCase().contains(constraint)) ||
                   (item.getName() != null && item.getName().toLowerCase().contains(constraint)) ||
                   (item.getmAreaLevel3() != null && item.getmAreaLevel3().toLowerCase().contains(constraint))) {
          results.add(item);
        }

      }

    }
    return results;
  }

  @Override
  public int getItemViewType(int position) {
    // The stored type is compared with "deposit" ignoring case, so "Deposit" and "DEPOSIT" both
    // pick the deposit layout; the type must be non-null.
    if (mItemList.get(position).getType().toUpperCase().equals(VIEW_TYPE_WAREHOUSE_STRING.toUpperCase())) {
      return VIEW_TYPE_WAREHOUSE;
    }
    return VIEW_TYPE_SERVICE;
  }

  /**
   * Times are compared as zero-padded "HH:mm" strings, whose text order matches clock order within
   * one day.
   */
  private void setColorTimeWindow(Address mAddress, String start, String end, TextView mTextView_ventanaH) {
    mTextView_ventanaH.setText( String.format("%s - %s", start, end));

      if (!mAddress.getClosed()) {
          Calendar calendar = Calendar.getInstance();
          SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
          String currentTime = dateFormat.format(calendar.getTime());

          String warningTime;
          try {
              // The warning starts 30 minutes before the window's end; if end cannot be parsed the
              // warning equals end, so the yellow state never shows.
              calendar.setTime ( dateFormat.parse ( end ) );
              calendar.add ( Calendar.MINUTE, -30 );
              warningTime = dateFormat.format( calendar.getTime() );
          } catch (ParseException e) {
              warningTime = end;
              e.printStackTrace();
          }

          end.compareTo(currentTime);
          // With end "14:00" the warning is "13:30": at 13:45 the window is yellow, at 13:00 it
          // uses the normal background, and from 14:00 on it takes the late color. Closed stops
          // always get dark grey.
          if (currentTime.compareTo(end) < 0 ) {
              if ( currentTime.compareTo(warningTime) > 0 && currentTime.compareTo(end) < 0 ) {
                  mTextView_ventanaH.setBackgroundResource( R.color.yellow );
              } else {
                  mTextView_ventanaH.setBackgroundResource(R.color.button_background_color);
                  Log.i("Return", "getTestTime less than getCurrentTime ");
              }
          } else {
              Log.i("Return", "getTestTime older than getCurrentTime ");
              mTextView_ventanaH.setBackgroundResource(R.color.route_non_georef_item);
          }
      } else {
          mTextView_ventanaH.setBackgroundResource(R.color.dark_grey);
          mTextView_ventanaH.setBackgroundResource(R.color.dark_grey);
      }

  }

  /**
   * Returns the status shared by every order, or 3 when they differ. A null or empty list gives 1.
   */
  public int getAddressStatus(ArrayList<Orden> orders) {
    if ( orders == null || orders.isEmpty() ){
      return 1;
    }

    // result turns true once any order differs from the one before it, and prev ends as the last
    // order's status, which is the shared status when none differ; for example [2, 2, 2] gives 2
    // and [2, 1, 2] gives 3.
    int prev = orders.get(0).getOrder_status_id();
    boolean result = false;
    for (Orden order : orders) {
      result = result || order.getOrder_status_id() != prev;
      prev = order.getOrder_status_id();
    }

    return result  ? 3 : prev;
  }

}
