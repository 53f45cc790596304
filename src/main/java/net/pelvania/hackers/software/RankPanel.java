/*
 * Builds a three-tab leaderboard (all-time, weekly, guilds) inside the ranks frame of the host
 * activity and fills it from one server request. The constructor looks up the lists and text views
 * and stores them in static fields. refresh sends a showRanks request, and its callback passes the
 * reply to updateRanks, which parses the nested data string and either feeds each array to the
 * existing adapter or creates and attaches a new one. The constructor must run before refresh,
 * because updateRanks reads the views it sets. Each RankAdapter holds one array of rows, and
 * getView colours the first three.
 */
package net.pelvania.hackers.software;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import net.pelvania.hackers.App;
import net.pelvania.hackers.Modules.PelvaniaOverrides.PelvaniaTabHost;
import net.pelvania.hackers.Modules.network.RequestSender;
import net.pelvania.hackers.abc.R;
import net.pelvania.hackers.commandCenter;
import net.pelvania.hackers.util.AppSettings;
import net.pelvania.hackers.util.Logger;
import net.pelvania.hackers.util.callback.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RankPanel {

    /**
     * Static, so these always point at the views found by the most recent RankPanel constructor,
     * and updateRanks writes to those.
     */
    public static ListView ranksList,ranksWeeklyList,ranksGuildsList;
    public static TextView myRankView,weeklyRanksDescr;
    LinearLayout frameLayout;
    /**
     * Static adapters outlive a RankPanel. updateRanks reuses one only while the matching list
     * still has an adapter attached; otherwise it builds a fresh one and attaches it.
     */
    public static RankAdapter allTimeAdapter,weeklyAdapter,guildsAdapter;
    PelvaniaTabHost ranksTab;

    public static String
            keyPrimary="ASCBNPdig",
            keySecondary="E/F/oadn "
    ;

    /**
     * Kept statically so RankAdapter.getView can resolve colours through ContextCompat.
     */
    private static Activity activity;
    /**
     * The layout must contain frame_ranks with a PelvaniaTabHost whose tab1, tab2 and tab3 hold
     * the three lists. setup() has to be called before addTab because this TabHost is found in a
     * layout rather than hosted by a TabActivity.
     */
    public  RankPanel(Activity a) {
        activity = a;
        frameLayout=((LinearLayout)activity.findViewById(R.id.frame_ranks));
        ranksList = ((ListView)frameLayout.findViewById(R.id.lists_ranks));
        ranksWeeklyList = ((ListView)frameLayout.findViewById(R.id.lists_ranks2));
        ranksGuildsList = ((ListView)frameLayout.findViewById(R.id.lists_ranks3));
        myRankView=((TextView)frameLayout.findViewById(R.id.my_rank));
        weeklyRanksDescr=((TextView)frameLayout.findViewById(R.id.weeklyRanksDescr));

        ranksTab=((PelvaniaTabHost)frameLayout.findViewById(R.id.ranksTab));
        ranksTab.setup();

        TabHost.TabSpec ts1;
        // The tag and the indicator both use the localized label, so the tag follows the app
        // language. Tabs are added as all-time, weekly, guilds, which gives them indexes 0, 1 and
        // 2.
        ts1=ranksTab.newTabSpec(AppSettings.getLocalizedString(R.string.txt_all_time));
        ts1.setContent(R.id.tab1);
        ts1.setIndicator(AppSettings.getLocalizedString(R.string.txt_all_time));
        ranksTab.addTab(ts1);


        ts1=ranksTab.newTabSpec(AppSettings.getLocalizedString(R.string.txt_weekly));
        ts1.setContent(R.id.tab2);
        ts1.setIndicator(AppSettings.getLocalizedString(R.string.txt_weekly));
        ranksTab.addTab(ts1);


        ts1=ranksTab.newTabSpec(AppSettings.getLocalizedString(R.string.txt_guilds));
        ts1.setContent(R.id.tab3);
        ts1.setIndicator(AppSettings.getLocalizedString(R.string.txt_guilds));
        ranksTab.addTab(ts1);


    }

    /**
     * The reply carries its payload as a JSON string under "data", so it is parsed a second time
     * here. If any of the three arrays is missing, getJSONArray throws and the catch prints the
     * trace. Lists not yet reached keep their old rows, while myRankView has already been changed.
     */
    private  void updateRanks(JSONObject data) {
        try {
            JSONObject obj=new JSONObject(data.optString("data"));

            // With myRank 12 and myRankWeekly 3, this shows "12 | " followed by the localized
            // weekly label, ":" and "3". optString gives empty text for a missing key.
            myRankView.setText(obj.optString("myRank")+" | "+AppSettings.getLocalizedString(R.string.txt_weekly)+":"+obj.optString("myRankWeekly"));



            JSONArray ranks;
            JSONArray ranksWeekly;
            JSONArray ranksGuilds;

            ranks = obj.getJSONArray("ranks");
            ranksWeekly = obj.getJSONArray("ranksWeekly");
            ranksGuilds = obj.getJSONArray("ranksGuilds");

            // Reuse requires both a static adapter and some adapter on the list. If the list has
            // none, a new RankAdapter replaces the static one and is attached.
            if(allTimeAdapter!=null &&ranksList.getAdapter()!=null) {
                allTimeAdapter.setItems(ranks);
            }else {
                allTimeAdapter=new RankAdapter(ranks);

                ranksList.setAdapter(allTimeAdapter);
            }

            Logger.info(String.valueOf(obj.optLong("tillMonday")));

            // tillMonday is read as a long, or 0 if it is absent, and AppSettings.formatTimeLeft
            // turns it into the text inserted into the des_weekly template.
            String txt = AppSettings.getLocalizedString(R.string.des_weekly, AppSettings.formatTimeLeft(obj.optLong("tillMonday")));
            weeklyRanksDescr.setText(txt);
            if(weeklyAdapter!=null &&ranksWeeklyList.getAdapter()!=null) {
                weeklyAdapter.setItems(ranksWeekly);
            }else {
                weeklyAdapter=new RankAdapter(ranksWeekly);
                ranksWeeklyList.setAdapter(weeklyAdapter);
            }


            if(guildsAdapter!=null &&ranksGuildsList.getAdapter()!=null) {
                guildsAdapter.setItems(ranksGuilds);
            }else {
                guildsAdapter=new RankAdapter(ranksGuilds);
                ranksGuildsList.setAdapter(guildsAdapter);
            }


        }
        catch (JSONException e){e.printStackTrace();}
    }


    /**
     * The placeholder appears at once, and the lists change only when the showRanks callback runs.
     * currentScreen is set to TAB_RANKING straight away, before any reply arrives.
     */
    public void refresh(){

        myRankView.setText("Calculating ...");
        RequestSender.instance.send("user","showRanks",null,new ResponseCallback() {
            @Override
            public boolean onResponse(JSONObject response) {

                updateRanks(response);
                return true;
            }
        });

        commandCenter.currentScreen=commandCenter.TAB_RANKING;
    }


    /**
     * Adapter over one rank array. Rows are kept in a map keyed by position 0..n-1, so
     * getItemAt(i) and getCount line up with list positions.
     */
    public class RankAdapter extends BaseAdapter {
        private Map<Integer,JSONObject> items=new HashMap<Integer,JSONObject>();

        public RankAdapter(JSONArray array){
            fillItems(array);
        }
        /**
         * Keys come from items.size() rather than i, so an element that is not an object is
         * skipped and later rows move up. For example, [objA, 5, objB] stores 0→objA and 1→objB,
         * giving a count of 2.
         */
        private void fillItems (JSONArray array){
            items.clear();
            for(int i=0;i<array.length();i++) {
                try {
                    items.put(items.size(),array.getJSONObject(i));
                }catch (JSONException e){e.printStackTrace();}
            }
        }


        public JSONObject getItemAt(int index) {
            return items.get(index);
        }

        /**
         * notifyDataSetChanged makes the ListView call getCount and getView again, so the new rows
         * show without attaching a new adapter.
         */
        public void setItems(JSONArray array){
            fillItems(array);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are positions, so the same id can name a different row after setItems.
            return i;
        }



        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Inflates ranking_item when no recycled view is passed and caches its three TextViews
            // in the view's tag. A recycled view returns its cached holder instead.
            RankViewHolder holder = new RankViewHolder();
            if (view == null) {

                LayoutInflater inflater = (LayoutInflater) App.getInstance().getContext()
                        .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.ranking_item, null);

                holder.rankView = (TextView) view.findViewById(R.id.rk_rank);

                holder.nameView = (TextView) view.findViewById(R.id.rk_name);

                holder.repView = (TextView) view.findViewById(R.id.rk_rep);

                view.setTag(holder);
            } else {
                holder = (RankViewHolder) view.getTag();
            }

            // The rank shown is position + 1, so the order comes from the server array rather than
            // from a field of the row.
            holder.rankView.setText(String.valueOf(i+1));

            holder.nameView.setText(getItemAt(i).optString("user"));

            holder.repView.setText(getItemAt(i).optString("rep"));

            // The default size and colour are reset on every call because a recycled view may
            // still carry a podium style from an earlier position.
            holder.nameView.setTextSize(12f);
            holder.nameView.setTextColor(ContextCompat.getColor(activity, R.color.colorValueText));
            holder.rankView.setTextColor(ContextCompat.getColor(activity, R.color.colorValueText));
            holder.repView.setTextColor(ContextCompat.getColor(activity, R.color.colorValueText));
            // Positions 0, 1 and 2 get gold, silver and bronze, with name sizes of 21, 18 and 15
            // instead of 12.
            if(i==0) {
                holder.nameView.setTextSize(21f);
                holder.nameView.setTextColor(ContextCompat.getColor(activity, R.color.gold));
                holder.rankView.setTextColor(ContextCompat.getColor(activity, R.color.gold));
                holder.repView.setTextColor(ContextCompat.getColor(activity, R.color.gold));
            }
            if(i==1) {
                holder.nameView.setTextSize(18f);
                holder.nameView.setTextColor(ContextCompat.getColor(activity, R.color.silver));
                holder.rankView.setTextColor(ContextCompat.getColor(activity, R.color.silver));
                holder.repView.setTextColor(ContextCompat.getColor(activity, R.color.silver));
            }
            if(i==2) {
                holder.nameView.setTextSize(15f);
                holder.nameView.setTextColor(ContextCompat.getColor(activity, R.color.bronze));
                holder.rankView.setTextColor(ContextCompat.getColor(activity, R.color.bronze));
                holder.repView.setTextColor(ContextCompat.getColor(activity, R.color.bronze));
            }

            return view;
        }
    }

    /**
     * Stored as the row view's tag so recycled rows skip findViewById.
     */
    static class RankViewHolder {
        TextView rankView;
        TextView nameView;
        TextView repView;
    }
}
