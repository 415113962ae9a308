/*
 * Feeds a RecyclerView of projects whose row layout depends on each project's state.
 * getItemViewType returns the state itself. onCreateViewHolder turns the pre-pledge state into a
 * PrePledgeViewHolder, and the pledge and finished states into a PledgeViewPager. onBindViewHolder
 * fills whichever holder it receives from the Project at that position, showing money amounts in
 * units of ten thousand through getMoney. A tap on a row passes the project's slug to the CallBack
 * given to the constructor, and additem and removeItem edit the shared list and notify the view.
 */
package com.dalrilix.pretz.views.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dalrilix.pretz.R;
import com.dalrilix.pretz.Utils.Constants;
import com.dalrilix.pretz.Utils.TimeFormat;
import com.dalrilix.pretz.models.Project;

import java.util.Date;
import java.util.List;

public class ProjectViewPagerAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private RecyclerView recyclerView;
    private Context context;
    /**
     * The list is held by reference, not copied, so additem and removeItem change the caller's
     * list, and changes made outside show up in getItemCount.
     */
    private List<Project> dataList;
    private int currentId = 0;
    private CallBack callBack;

    public ProjectViewPagerAdapter(Context context, RecyclerView recyclerView, List dataList, CallBack callBack) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.dataList = dataList;
        this.callBack = callBack;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getItemViewType(int position) {
        // The state doubles as the view type, so onCreateViewHolder only builds a holder for the
        // three states it names.
        return dataList.get(position).getState();
    }


    /**
     * 创建ViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // Pledge and finished projects share one layout, and onBindViewHolder tells them apart by
        // state. Any other view type leaves holder null.
        switch (viewType) {
            case Constants.PROJECT_STATE_PREPLEDGE:
                holder = new PrePledgeViewHolder
                        (inflater.inflate(R.layout.project_list_item_prepledge, parent, false));
                break;
            case Constants.PROJECT_STATE_PLEDGE:
            case Constants.PROJECT_STATE_FINISHED:
                holder = new PledgeViewPager
                        (inflater.inflate(R.layout.project_list_item_pledge, parent, false));
                break;
        }
        return holder;
    }


    /**
     * 数据绑定
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


        final Project project = dataList.get(position);
        Uri uri = Uri.parse(project.getLogo());
        // A new listener is built on every bind, so a recycled row reports the slug of the project
        // it now shows rather than an earlier one.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.detailActivity(project.getSlug());
            }
        };
        if (holder instanceof PrePledgeViewHolder) {
            ((PrePledgeViewHolder) holder).parent.setOnClickListener(clickListener);
            ((PrePledgeViewHolder) holder).projectImg.setImageURI(uri);
            ((PrePledgeViewHolder) holder).projectState.setText("正在预热");
            ((PrePledgeViewHolder) holder).projectState.setBackgroundResource(R.drawable.text_round_blue);
            ((PrePledgeViewHolder) holder).projectName.setText(project.getName());
            ((PrePledgeViewHolder) holder).projectLocation.setText(project.getLocation());
            ((PrePledgeViewHolder) holder).projectBrief.setText(project.getBrief());
            ((PrePledgeViewHolder) holder).recruitMoney.setText(getMoney(project.getRecruitMoney()));
            ((PrePledgeViewHolder) holder).prePledgeSum.setText(getMoney(project.getPrePledgeMoney()));
            // This is the countdown to the recruit start time in whole seconds. For example, a
            // start two hours from now gives 7200, and a start already past gives a negative
            // number.
            Date date = TimeFormat.stringToDate(project.getRecruitStartTime());
            long start = date.getTime();
            long now = System.currentTimeMillis();
            int leftTime = (int) ((start - now) / 1000);
            String time = "预热倒计时:" + TimeFormat.formatHour(leftTime);
            ((PrePledgeViewHolder) holder).prePledgeTime.setText(time);

        } else if (holder instanceof PledgeViewPager) {
            ((PledgeViewPager) holder).parent.setOnClickListener(clickListener);
            ((PledgeViewPager) holder).projectImg.setImageURI(uri);
            // Both cases set the text and the background, because a holder made for one of these
            // states may be recycled for a project in the other.
            switch (project.getState()) {
                case Constants.PROJECT_STATE_PLEDGE:
                    ((PledgeViewPager) holder).projectState.setText("正在融资");
                    ((PledgeViewPager) holder).projectState.setBackgroundResource(R.drawable.text_round_red);
                    break;
                case Constants.PROJECT_STATE_FINISHED:
                    ((PledgeViewPager) holder).projectState.setText("融资结束");
                    ((PledgeViewPager) holder).projectState.setBackgroundResource(R.drawable.text_round_disable);
                    break;
            }
            ((PledgeViewPager) holder).projectName.setText(project.getName());
            ((PledgeViewPager) holder).projectLocation.setText(project.getLocation());
            ((PledgeViewPager) holder).projectBrief.setText(project.getBrief());
            // The raised total is the recruited amount plus the pledged amount. Each string must
            // parse as a float, or Float.parseFloat throws NumberFormatException.
            float recruit = Float.parseFloat(project.getRecruitCompleteMoney());
            float pledge = Float.parseFloat(project.getPledgMoney());
            float sum = recruit + pledge;
            float recruitSum = Float.parseFloat(project.getRecruitMoney());
            // Adding 0.5 before the int cast rounds to the nearest whole percent for non-negative
            // values. For example, 6667 of 10000 gives 66.67 + 0.5 = 67.17, which is shown as 67.
            int percent = (int) ((sum / recruitSum) * 100 + 0.5);
            ((PledgeViewPager) holder).pledgeMoney.setText(getMoney(sum + ""));
            ((PledgeViewPager) holder).recruitMoney.setText(getMoney(project.getRecruitMoney()));
            ((PledgeViewPager) holder).progressBar.setProgress(percent);
        }
    }

    private String getMoney(String money) {
        // The cast applies to the parsed float, so the fraction is dropped first and then integer
        // division by 10000 truncates. For example, "123456.7" becomes 123456, then 12, and is
        // shown as 12万.
        return (int) Float.parseFloat(money) / 10000 + "万";

    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }


    /**
     * 插入item数据接口
     */
    public void additem(int position, Project project) {

        currentId++;
        // position may run from 0 to the list size, and List.add throws IndexOutOfBoundsException
        // outside that range. notifyItemInserted follows so that the RecyclerView shifts the later
        // rows instead of redrawing the whole list.
        dataList.add(position, project);
        notifyItemInserted(position);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
    }

    /**
     * 删除item
     */
    public void removeItem(int position) {
        // The item leaves the list before notifyItemRemoved, so the count the RecyclerView reads
        // afterwards already reflects the removal.
        dataList.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * The host implements this to act on a tapped project, given its slug.
     */
    public interface CallBack {
        void detailActivity(int slug);
    }

    /**
     * Holds the views of a pre-pledge row, found once when the row is inflated. parent is the row
     * itself and receives the click listener.
     */
    public static class PrePledgeViewHolder extends RecyclerView.ViewHolder {
        private SimpleDraweeView projectImg;
        private TextView projectName, projectLocation, projectBrief, projectState,
                prePledgeTime, prePledgeSum, recruitMoney;
        private View parent;

        public PrePledgeViewHolder(View view) {
            super(view);
            parent = view;
            projectImg = (SimpleDraweeView) view.findViewById(R.id.main_item_image);
            projectBrief = (TextView) view.findViewById(R.id.main_item_brief);
            projectName = (TextView) view.findViewById(R.id.main_item_name);
            projectState = (TextView) view.findViewById(R.id.main_item_state);
            projectLocation = (TextView) view.findViewById(R.id.main_item_location);
            prePledgeTime = (TextView) view.findViewById(R.id.prepledge_time);
            recruitMoney = (TextView) view.findViewById(R.id.recruit_money);
            prePledgeSum = (TextView) view.findViewById(R.id.prepledge_money);
        }
    }

    /**
     * Holds the views of pledge and finished rows, which show a progress bar in place of the
     * countdown. Its views are likewise looked up once in the constructor.
     */
    public static class PledgeViewPager extends RecyclerView.ViewHolder {
        private SimpleDraweeView projectImg;
        private TextView projectName, projectLocation, projectBrief, projectState,
                recruitMoney, pledgeMoney, progress;
        private RoundCornerProgressBar progressBar;
        private View parent;

        public PledgeViewPager(View view) {
            super(view);
            parent = view;
            projectImg = (SimpleDraweeView) view.findViewById(R.id.main_item_image);
            projectBrief = (TextView) view.findViewById(R.id.main_item_brief);
            projectName = (TextView) view.findViewById(R.id.main_item_name);
            projectState = (TextView) view.findViewById(R.id.main_item_state);
            projectLocation = (TextView) view.findViewById(R.id.main_item_location);
            progressBar = (RoundCornerProgressBar) view.findViewById(R.id.pledge_progressbar);
            recruitMoney = (TextView) view.findViewById(R.id.recruit_money);
            pledgeMoney = (TextView) view.findViewById(R.id.pledge_money);
        }
    }
}
