/*
 * Shows the shop frame with five category tabs that all share one content view and one list backed
 * by a ShopAdapter. loadTab shows a loading frame and fetches the whole shop with one "get"
 * request. Its callback selects the requested tab, sets the adapter's category to that index and
 * loads the parsed item array, then switches back to the main frame. Changing tabs afterwards only
 * changes the adapter's category and sends no new request.
 */
package net.pelvania.hackers.software;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;

import net.pelvania.hackers.Modules.PelvaniaOverrides.PelvaniaTabHost;
import net.pelvania.hackers.Modules.network.RequestSender;
import net.pelvania.hackers.abc.R;
import net.pelvania.hackers.adapters.ShopAdapter;
import net.pelvania.hackers.util.callback.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopPanel {
    public static ShopPanel  instance;

    private static Activity activity;
    private final LinearLayout frame;
    private final LinearLayout mainFrame;
    private final LinearLayout  loadingFrame;
    /**
     * Created with the field so the constructor can attach it to the list before any data arrives.
     */
    private ShopAdapter shopAdapter = new ShopAdapter();
    private ListView listView;
    private TabHost tabHost;
    public ShopPanel(Activity a) {
        instance=this;
        activity=a;
        frame=((LinearLayout)activity.findViewById(R.id.frame_shop));
        mainFrame=((LinearLayout)frame.findViewById(R.id.frame_main));
        loadingFrame=((LinearLayout)frame.findViewById(R.id.frame_loading));
        listView=((ListView)frame.findViewById(R.id.listView));
        listView.setAdapter(shopAdapter  );
        tabHost=((PelvaniaTabHost)frame.findViewById(R.id.th));
        tabHost.setup();

        // Every tab points at tab1, so switching tabs never swaps views. Only the tab's index
        // (Packages 0 through Gateways 4) reaches the adapter, as its category.
        TabHost.TabSpec ts=tabHost.newTabSpec("Packages");
        ts.setContent(R.id.tab1);
        ts.setIndicator("Packages");
        tabHost.addTab(ts);

        ts=tabHost.newTabSpec("Apps");
        ts.setContent(R.id.tab1);
        ts.setIndicator("Apps");
        tabHost.addTab(ts);

        ts=tabHost.newTabSpec("Viruses");
        ts.setContent(R.id.tab1);
        ts.setIndicator("Viruses");
        tabHost.addTab(ts);

        ts=tabHost.newTabSpec("Hardware");
        ts.setContent(R.id.tab1);
        ts.setIndicator("Hardware");
        tabHost.addTab(ts);

        ts=tabHost.newTabSpec("Gateways");
        ts.setContent(R.id.tab1);
        ts.setIndicator("Gateways");
        tabHost.addTab(ts);


        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {

                // The category is the index of the newly selected tab, so the adapter can filter
                // items it already holds.
                shopAdapter.setCategory(tabHost.getCurrentTab());

            }
        });
    }

    /**
     * Exactly one of the main and loading frames is visible after each call.
     */
    private void showLoading(boolean v){
        if(v){
            mainFrame.setVisibility(LinearLayout.GONE);
            loadingFrame.setVisibility(LinearLayout.VISIBLE);
        }else{
            mainFrame.setVisibility(LinearLayout.VISIBLE);
            loadingFrame.setVisibility(LinearLayout.GONE);
        }
    }
    public void loadFirstTab(){

        // Index 1 is the second tab added, Apps.
        loadTab(1);

    }
    public void loadTab(final int tab) {
        showLoading(true);
        frame.setVisibility(LinearLayout.VISIBLE);

        // The reply should carry the item list as a JSON array string under "data". If that fails
        // to parse, the adapter keeps its old items, but the loading frame is still hidden.
        RequestSender.instance.send("shop", "get", null, new ResponseCallback() {
            @Override
            public boolean onResponse(JSONObject data) {
                // TabHost fires its change listener only when the tab actually changes, so the
                // category is also set directly here for the case where the tab was already
                // current.
                tabHost.setCurrentTab(tab);
                shopAdapter.setCategory(tab);
                try {

                    shopAdapter.setItems(new JSONArray(data.getString("data")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                showLoading(false);

                return true;
            }
        });

    }

}
