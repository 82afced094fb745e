/*
 * Builds and runs a dialog, in code, that lists voided purchases and lets the user retry one,
 * closing itself once nothing is left. The views are created in customView with fixed ids; setData
 * then finds them, fills them from the builder and sets up the list's click handler and the
 * billing callback. A tap calls purchaseVoided; the billing callback reloads the list through
 * graphQLRequest; manufactureData refills the list the adapter shares. Loading state is kept in
 * isBilling and combined with the billing interface's own state, so only one retry runs at a time.
 * setData needs the views from customView to be findable once the super constructor returns.
 */
package io.lorrerel.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * Dialog listing voided purchases. Tapping a row re-runs that purchase through LorreRel, and the
 * list is reloaded afterwards. When the list ends up empty, the dialog reports success to the
 * listener and dismisses itself.
 */
public class LorreRelVoidDialog extends LorreRelCommonBaseDialog {

    /**
     * Sizes in dp are passed through getConvertDensity before use. ROUND_RADIUS goes straight into
     * the GradientDrawable corner radii, which take pixels, and TEXT_BIG goes to setTextSize,
     * whose default unit is sp.
     */
    private final int TITLE_HEIGHT = 35;
    private final int FOOTER_BTN_HEIGHT = 60;
    private final int OUTER_GAP = 10;
    private final float ROUND_RADIUS = 20;
    private final int TEXT_BIG = 16;

    /**
     * Ids given to views built in code, so that setData, setLoading and refreshVoidedData can look
     * them up with findViewById. Each view must keep its own id, or a lookup would return the
     * wrong view.
     */
    private final int HEADER_TITLE_ID = 1;
    private final int CONTENT_DESC_ID = 0x10;
    private final int CONTENT_LIST_ID = 0x11;
    private final int CONTENT_LIST_HEADER_ID = 0x12;
    private final int CONTENT_LIST_PROGRESSBAR_ID = 0x13;
    private final int FOOTER_BUTTON_ID = 0x100;

    /**
     * Starting values only; customView replaces both from the screen size before any layout uses
     * them.
     */
    private int nPopupWidth = 250;
    private int nPopupHeight = 250;

    private LorreRelGraphQLRequest graphQLRequest;
    private LorreRelBillingInterface billingInterface;
    /**
     * The adapter and voidedItemTitleArray share one list instance. manufactureData clears and
     * refills that instance instead of replacing it, so notifyDataSetChanged is enough to show new
     * rows.
     */
    private VoidedItemAdapter voidedAdapter;
    private LorreRelCommonListener listener;
    private ArrayList<VoidedItemData> voidedItemTitleArray;
    /**
     * The dialog's own loading flag, written only by setLoading. isLoading combines it with the
     * billing interface's flag.
     */
    private boolean isBilling = false;
    /**
     * Index into voidedItemTitleArray of the last tapped row, after the header offset is removed;
     * it stays -1 until a valid row is tapped.
     */
    private int dataIndex = -1;

    /**
     * Full constructor: network access and billing callbacks are available, and data is the first
     * query result to show.
     */
    public LorreRelVoidDialog(@NonNull Activity _activity,
                             LorreRelGraphQLRequest _graphQLRequest,
                             LorreRelBillingInterface _billingInterface,
                             @NonNull LorreRelVoidBuilder _builder,
                             VoidedsQuery.Data data,
                             @NonNull LorreRelCommonListener _listener) {
        super(_activity);
        setCancelable(false);

        // The @NonNull annotations are not enforced at run time, so missing arguments are checked
        // here. Without a listener the failure can only be shown as a toast.
        if(_builder == null || _listener == null) {
            if(_listener != null) {
                _listener.onFailure(new LorreRelError(-1, "builder or listener was not set."));
            }
            LorreRel.getInstance().safetyToast("builder or listener was not set.");
            dismiss();
            return;
        }

        listener = _listener;
        graphQLRequest = _graphQLRequest;
        billingInterface = _billingInterface;
        setData(_builder, data);
    }

    /**
     * Constructor without network or billing: setData receives null data and shows sample rows.
     * With no billing interface, no purchase callback is registered, so a tap can turn loading on
     * but nothing reloads the list.
     */
    public LorreRelVoidDialog(@NonNull Activity _activity,
                             LorreRelVoidBuilder _builder,
                             @NonNull LorreRelCommonListener _listener) {
        super(_activity);
        setCancelable(false);

        if(_builder == null || _listener == null) {
            if(_listener != null) {
                _listener.onFailure(new LorreRelError(-1, "builder or listener was not set."));
            }
            LorreRel.getInstance().safetyToast("builder or listener was not set.");
            dismiss();
            return;
        }

        listener = _listener;
        setData(_builder, null);
    }

    private void setData(LorreRelVoidBuilder _builder, VoidedsQuery.Data data) {
        // Builds the list before the adapter is created, so the adapter starts with the rows. If
        // the list is empty, manufactureData has already reported success and dismissed, but the
        // steps below still run.
        manufactureData(data);
        // Title
        TextView headertitletv = findViewById(HEADER_TITLE_ID);
        if(headertitletv != null) {
            headertitletv.setText(_builder.getHeaderTitle());
        }

        // Description
        TextView desctv = findViewById(CONTENT_DESC_ID);
        if(desctv != null) {
            desctv.setText(fromHtml(_builder.getDescHTML()));
        }

        // ListView
        TextView listheadertv = findViewById(CONTENT_LIST_HEADER_ID);
        if(listheadertv != null) {
            listheadertv.setText(fromHtml(_builder.getListHeaderTitle()));
        }

        Button footerbtn = findViewById(FOOTER_BUTTON_ID);
        if(footerbtn != null) {
            footerbtn.setText(fromHtml(_builder.getFooterTitle()));
        }

        ListView voidedlv = findViewById(CONTENT_LIST_ID);
        // The adapter gets voidedItemTitleArray itself, not a copy; later refreshes depend on this
        // sharing.
        voidedAdapter = new VoidedItemAdapter(m_activity, R.layout.void_item, voidedItemTitleArray);
        voidedlv.setAdapter(voidedAdapter);
        voidedlv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position 0 is the list header view
                if(position <= 0 || voidedItemTitleArray == null) {
                    return;
                }
                // The header takes position 0, so the data index is one lower. For example,
                // tapping position 3 selects voidedItemTitleArray entry 2.
                dataIndex = position - 1;
                if(dataIndex < 0 || dataIndex >= voidedItemTitleArray.size()) {
                    return;
                }

                // A tap during a purchase or a reload is dropped, so only one purchaseVoided call
                // is in flight at a time.
                if(isLoading() == true) {
                    LorreRelLog.w("Already processing. ignored!!");
                    return;
                }

                // Loading is set before the purchase starts and stays on until a billing callback
                // ends it, which blocks repeat taps in between.
                setLoading(true);
                VoidedItemData selectedData = voidedItemTitleArray.get(dataIndex);
                // getId passes the stored id through LorreRelUtils.getGraphQLId, or sends "" when
                // the id is empty.
                LorreRel.getInstance().purchaseVoided(selectedData.getId(), selectedData.getProductid());
            }
        });

        if(billingInterface != null) {
            billingInterface.setPurchaseVoidedListener(new LorreRelPurchaseListener<LorreRelPurchaseInfo>() {
                @Override
                public void onCancel() {
                    setLoading(false);
                }

                @Override
                public void onSuccess(LorreRelPurchaseInfo data) {
                    // Loading is left on here; refreshVoidedData sets it again and clears it only
                    // when the reload finishes.
                    refreshVoidedData();
                }

                @Override
                public void onFailure(LorreRelError error) {
                    LorreRel.getInstance().safetyToast(error.getMessage());
                    // Code 405 is handled like success for the list: the message is still shown as
                    // a toast, then the list is reloaded. Any other failure only ends loading and
                    // keeps the rows.
                    if(error.getCode() == 405) {
                        refreshVoidedData();
                    } else {
                        setLoading(false);
                    }
                }
            });
        } else {
            LorreRelLog.e("billingInterface is null. something wrong!");
        }
    }

    @Override
    public int getMargin() {
        // No outer margin is requested, so the popup width computed in customView is the only
        // sizing applied.
        return 0;
    }

    @Override
    public View customView(Activity activity) {



        // A new LorreRelAgreeBuilder supplies the gradients and the outline color. The
        // LorreRelVoidBuilder given to the constructor only supplies the text, later in setData.
        LorreRelAgreeBuilder _builder = new LorreRelAgreeBuilder();
        boolean isLandscape = false;

        int nScreenWidth = 0;
        int nScreenHeight = 0;

        // If the size query throws, both values stay 0 and the portrait branch is taken below.
        try{
            nScreenWidth = getScreenRealSize(activity).x;
            nScreenHeight = getScreenRealSize(activity).y;

        }catch(Exception e){

            e.printStackTrace();
        }

        // A square screen counts as portrait.
        if(nScreenWidth > nScreenHeight) {
            isLandscape = true;
        }

        // Example: a 1080x1920 portrait screen gives 1080 * 0.9 = 972, which stands unless the 500
        // dp cap is smaller.
        if (isLandscape) {
            nPopupWidth = (int)(nScreenWidth * 0.8);
        } else {
            nPopupWidth = (int)(nScreenWidth * 0.9);
        }

        if (nPopupWidth > getConvertDensity(500)) {
            LorreRelLog.d("reach maximum width. adjust width");
            nPopupWidth = getConvertDensity(500);
        }

        // The popup height is used only in landscape, as the height of the two side-by-side panes.
        // For 1920 px it is 1152 before the 217 dp cap.
        nPopupHeight = (int)(nScreenHeight * 0.6);

        if (nPopupHeight > getConvertDensity(217)) {
            LorreRelLog.d("reach maximum height. adjust width");
            nPopupHeight = getConvertDensity(217);
        }

        // Portrait pane heights come from the screen, not the popup. For 1920 px that is 480 for
        // the description and 640 for the list.
        int descHeight = nScreenHeight / 4;
        int voidedHeight = nScreenHeight / 3;

        // Only the window width is set; the height follows the wrapped content.
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = nPopupWidth;
        this.getWindow().setAttributes(params);

        RelativeLayout.LayoutParams mainLayoutParam =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mainLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);

        RelativeLayout mainlayout = new RelativeLayout(m_activity);
        mainlayout.setLayoutParams(mainLayoutParam);

        LinearLayout.LayoutParams contentslp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout contentlayout = new LinearLayout(m_activity);
        contentlayout.setLayoutParams(contentslp);
        contentlayout.setOrientation(LinearLayout.VERTICAL);
        contentlayout.setGravity(Gravity.CENTER);

        mainlayout.addView(contentlayout);

        RelativeLayout.LayoutParams headerlp =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getConvertDensity(TITLE_HEIGHT));
        RelativeLayout headerlayout = new RelativeLayout(m_activity);
        headerlayout.setLayoutParams(headerlp);

        GradientDrawable gdTitle = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, _builder.getHeaderBackGradient());
        // The eight values are x/y pairs for top-left, top-right, bottom-right and bottom-left, so
        // only the header's top corners are rounded; the footer at 363 rounds only the bottom
        // ones.
        gdTitle.setCornerRadii(new float[]{ROUND_RADIUS,ROUND_RADIUS,ROUND_RADIUS,ROUND_RADIUS,0,0,0,0});
        setCustomBackground(headerlayout, gdTitle);
        contentlayout.addView(headerlayout);

        RelativeLayout.LayoutParams titletvlp =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getConvertDensity(TITLE_HEIGHT));
        titletvlp.setMargins(getConvertDensity(5), 0, 0, 0);
        titletvlp.addRule(RelativeLayout.CENTER_VERTICAL);

        TextView titletv = new TextView(m_activity);
        titletv.setId(HEADER_TITLE_ID);
        titletv.setLayoutParams(titletvlp);
        titletv.setShadowLayer(1.5f, 2, 2, Color.BLACK);
        titletv.setGravity(Gravity.CENTER_VERTICAL);
        titletv.setTextSize(TEXT_BIG);
        titletv.setTypeface(null, Typeface.BOLD);
        titletv.setTextColor(Color.WHITE);
        titletv.setPadding(getConvertDensity(10), 0, 0, 0);
        headerlayout.addView(titletv);

        LinearLayout.LayoutParams orientationlp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout orientationlayout = new LinearLayout(m_activity);
        orientationlayout.setLayoutParams(orientationlp);
        // In landscape the description and the list sit side by side, each half the popup width;
        // in portrait they are stacked.
        orientationlayout.setOrientation(isLandscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        orientationlayout.setGravity(Gravity.CENTER);

        GradientDrawable gdorientation = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, _builder.getContentBackGradient());
        setCustomBackground(orientationlayout, gdorientation);
        contentlayout.addView(orientationlayout);

        RelativeLayout.LayoutParams descbackgroundlp =
                new RelativeLayout.LayoutParams(isLandscape ? nPopupWidth / 2 : ViewGroup.LayoutParams.MATCH_PARENT,
                        isLandscape ? nPopupHeight : descHeight);

        RelativeLayout descbackgroundlayout = new RelativeLayout(m_activity);
        descbackgroundlayout.setLayoutParams(descbackgroundlp);

        ScrollView descscv = new ScrollView(m_activity);
        descscv.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        descbackgroundlayout.addView(descscv);

        RelativeLayout.LayoutParams desctvlp =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        desctvlp.addRule(RelativeLayout.CENTER_VERTICAL);

        TextView desctv = new TextView(m_activity);
        desctv.setId(CONTENT_DESC_ID);
        desctv.setLayoutParams(desctvlp);
        desctv.setShadowLayer(1.5f, 2, 2, Color.BLACK);
        desctv.setGravity(Gravity.CENTER_VERTICAL);
        desctv.setTypeface(null, Typeface.BOLD);
        desctv.setTextColor(Color.WHITE);
        desctv.setPadding(getConvertDensity(10), getConvertDensity(10), getConvertDensity(10), getConvertDensity(10));

        descscv.addView(desctv);

        orientationlayout.addView(descbackgroundlayout);

        RelativeLayout.LayoutParams voidedbackgroundlp =
                new RelativeLayout.LayoutParams(isLandscape ? nPopupWidth / 2 : ViewGroup.LayoutParams.MATCH_PARENT,
                        isLandscape ? nPopupHeight : voidedHeight);
        RelativeLayout voidedbackgroundlayout = new RelativeLayout(m_activity);
        voidedbackgroundlayout.setLayoutParams(voidedbackgroundlp);

        orientationlayout.addView(voidedbackgroundlayout);

        ListView voidedlv = new ListView(m_activity);
        voidedlv.setId(CONTENT_LIST_ID);

        TextView listheadertv = new TextView(m_activity);
        listheadertv.setId(CONTENT_LIST_HEADER_ID);
        listheadertv.setShadowLayer(1.5f, 2, 2, Color.BLACK);
        listheadertv.setGravity(Gravity.CENTER);
        listheadertv.setTypeface(null, Typeface.BOLD);
        listheadertv.setTextColor(Color.WHITE);
        listheadertv.setPadding(0, getConvertDensity(10), 0, getConvertDensity(10));
        // The header is added before setData sets the adapter; some older Android versions require
        // that order. It is the reason list positions are offset by one in onItemClick.
        voidedlv.addHeaderView(listheadertv);

        // The divider fades from transparent to light gray and back across the row width, at 1 px
        // high.
        GradientDrawable gdlistdivider = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT, new int[] { Color.TRANSPARENT, Color.LTGRAY, Color.TRANSPARENT });
        voidedlv.setDivider(gdlistdivider);
        voidedlv.setDividerHeight(1);

        voidedbackgroundlayout.addView(voidedlv);

        RelativeLayout.LayoutParams progressbarlp =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressbarlp.addRule(RelativeLayout.CENTER_IN_PARENT);

        // The progress bar is centered over the list and stays invisible until setLoading turns it
        // on.
        ProgressBar progressBar = new ProgressBar(m_activity, null, android.R.attr.progressBarStyle);
        progressBar.setId(CONTENT_LIST_PROGRESSBAR_ID);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.setLayoutParams(progressbarlp);
        voidedbackgroundlayout.addView(progressBar);

        LinearLayout.LayoutParams footerbacklp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getConvertDensity(FOOTER_BTN_HEIGHT));
        LinearLayout footerlayout = new LinearLayout(m_activity);
        footerlayout.setPadding(getConvertDensity(OUTER_GAP), getConvertDensity(OUTER_GAP), getConvertDensity(OUTER_GAP), getConvertDensity(OUTER_GAP));

        GradientDrawable gdfooterback = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, _builder.getFooterBackGradient());
        gdfooterback.setCornerRadii(new float[]{0,0,0,0,ROUND_RADIUS,ROUND_RADIUS,ROUND_RADIUS,ROUND_RADIUS});
        setCustomBackground(footerlayout, gdfooterback);
        footerlayout.setLayoutParams(footerbacklp);

        Button footerbtn = new Button(m_activity);
        footerbtn.setId(FOOTER_BUTTON_ID);
        footerbtn.setPadding(0, 0, 0, 0);
        footerbtn.setShadowLayer(1.5f, 2, 2, Color.BLACK);
        footerbtn.setTextSize(TEXT_BIG);
        footerbtn.setTypeface(null, Typeface.BOLD);
        footerbtn.setTextColor(Color.WHITE);

        GradientDrawable gdfooterbtn = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, _builder.getFooterButtonGradient());
        gdfooterbtn.setCornerRadius(ROUND_RADIUS);
        gdfooterbtn.setStroke(3, _builder.getFooterButtonOutlineColor());
        setCustomBackground(footerbtn, gdfooterbtn);

        footerbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The footer button opens the CS web view and leaves the dialog open.
                LorreRel.getInstance().showCSWebView(m_activity);

            }
        });

        footerlayout.addView(footerbtn,
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentlayout.addView(footerlayout);

        return mainlayout;
    }

    @SuppressWarnings("deprecation")
    private Spanned fromHtml(@NonNull String source) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(source, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(source);
        }
    }

    @Override
    public void onClick(View v) { }

    private boolean isLoading() {
        // Busy if this dialog started work or the billing interface reports a billing in progress.
        return isBilling || (billingInterface != null && billingInterface.isBilling());
    }

    private void setLoading(boolean isLoading) {
        this.isBilling = isLoading;
        // This relies on the view tree from customView; the progress bar is looked up by id each
        // time.
        ProgressBar pb = findViewById(CONTENT_LIST_PROGRESSBAR_ID);
        pb.setVisibility(isBilling ? View.VISIBLE : View.INVISIBLE);
    }

    private void refreshVoidedData() {
        setLoading(true);
        // Fetches the current voided list for this project and member and replaces the rows with
        // the result.
        graphQLRequest.getVoideds(LorreRel.getInstance().getProjectId(), LorreRel.getInstance().getMemberId(), new LorreRelNetworkListener<VoidedsQuery.Data>() {
            @Override
            public void onSuccess(VoidedsQuery.Data result) {
                manufactureData(result);
                ListView voidedlv = findViewById(CONTENT_LIST_ID);
                // Clears any checked-row state, since the rows it referred to may have changed or
                // moved.
                voidedlv.clearChoices();
                voidedAdapter.notifyDataSetChanged();
                setLoading(false);
            }

            @Override
            public void onFailure(LorreRelError error) {
                if (listener != null) {
                    // A failed reload is passed to the listener, but the dialog stays open with
                    // its old rows.
                    listener.onFailure(error);
                }
                setLoading(false);
            }
        });
    }

    private void manufactureData(@Nullable VoidedsQuery.Data data) {
        // The list is created once and cleared afterwards, never replaced, so the adapter keeps
        // the same reference.
        if(voidedItemTitleArray == null) {
            voidedItemTitleArray = new ArrayList<LorreRelVoidDialog.VoidedItemData>();
        } else {
            voidedItemTitleArray.clear();
        }
        if(data != null) {
            // Edges lacking a node, a purchase or an item are skipped. The label joins name,
            // currency and price, e.g. name "Gem", currency "USD", price 0.99 gives "Gem - USD
            // 0.99".
            for(VoidedsQuery.Edge item : data.voideds().edges()) {
                if(item.node() != null) {
                    VoidedsQuery.Purchase_id purchaseData = item.node().purchase_id();
                    VoidedsQuery.Item_id itemData = purchaseData != null ? purchaseData.item_id() : null;
                    if(purchaseData != null && itemData != null) {
                        voidedItemTitleArray.add(new VoidedItemData(item.node().id(),
                                itemData.name() + " - " + purchaseData.currency() + " " + purchaseData.price(),
                                itemData.store_item_id()));
                    }
                }
            }
        } else {
            // sample entries when no data is given
            for (int i = 0; i < 7; i++) {
                // Rows are built for i = 0 to 6; i = 0 gives "itemname 0 - KRW 1000" with product
                // "purchase_001", and every sample row has the id "dummy".
                voidedItemTitleArray.add(new VoidedItemData("dummy",
                        "itemname " + i + " - KRW " + ((i + 1) * 1000), "purchase_00" + (i + 1)));
            }
        }

        // An empty list, whether no rows came back or all were skipped, counts as success: the
        // listener hears onSuccess and the dialog dismisses itself. This applies both on first
        // load and after each refresh.
        if(voidedItemTitleArray == null || voidedItemTitleArray.isEmpty() == true) {
            if(listener != null) {
                listener.onSuccess();
            }
            dismiss();
        }
    }

    /**
     * Holds one row: the raw node id, the display label and the store product id passed to
     * purchaseVoided.
     */
    private class VoidedItemData {
        private String id;
        private String name;
        private String productid;

        public VoidedItemData(@Nullable String id,
                              @Nullable String name,
                              @Nullable String productid) {
            this.id = id;
            this.name = name;
            this.productid = productid;
        }

        @NonNull
        public String getId() {
            // A null or empty id yields "" without calling LorreRelUtils.
            return TextUtils.isEmpty(id) ? "" : LorreRelUtils.getGraphQLId(id);
        }

        @Nullable
        public String getName() {
            return name;
        }

        @Nullable
        public String getProductid() {
            return productid;
        }
    }

    /**
     * Keeps its own reference to the shared list so that getView can read rows directly.
     */
    private class VoidedItemAdapter extends ArrayAdapter<VoidedItemData> {
        ArrayList<VoidedItemData> items;

        public VoidedItemAdapter(Context context, int textViewResourceId, ArrayList<VoidedItemData> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        @NonNull
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View v = convertView;
            // A recycled row view is reused; a new one is inflated only when the list offers none.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) LorreRel.getInstance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with the application context from LorreRel and no parent. The list
                // attaches the returned view itself.
                v = vi.inflate(R.layout.void_item, null);
            }
            // The position here is adapter-relative; ListView has already removed the header
            // offset, unlike in onItemClick.
            VoidedItemData itemData = items.get(position);
            if (itemData != null) {
                TextView tt = v.findViewById(R.id.voideditem);
                if (tt != null) {
                    tt.setText(itemData.getName());
                }
            }
            return v;
        }
    }
}
