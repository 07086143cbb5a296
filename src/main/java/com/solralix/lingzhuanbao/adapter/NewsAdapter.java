/*
 * Binds news entries to rows of a list view. Each row comes from one layout holding a title, up to
 * three cover images, a read count, a publish time and two reward amounts. The share and read
 * rewards are held once for the adapter, so every row shows the same values, each converted from
 * integer units by dividing by 100. Rows are recycled through a holder kept in the view's tag, so
 * each bind resets any view whose state can differ between entries.
 */
package com.solralix.lingzhuanbao.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solralix.lingzhuanbao.MoneyTreeApplication;
import com.solralix.lingzhuanbao.R;
import com.solralix.lingzhuanbao.entity.NewsInfo;
import com.solralix.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class NewsAdapter extends BaseAdapter {

	/**
	 * Held by reference as passed in; getCount, getItem and getView read it on each call.
	 */
	private ArrayList<NewsInfo> mNews;
	private Context mContext;
	 //分享的奖金
    private Integer shareMoney;
    //浏览的奖金
    private Integer readerMoney;
    
    private LayoutInflater mInflater;
    
    /**
     * shareMoney and readerMoney must be non-null, since getView unboxes them for the division.
     */
    public NewsAdapter(Context mContext, 
    						  ArrayList<NewsInfo> mNews,
    						  Integer shareMoney,
    						  Integer readerMoney) {
    	
        this.mContext = mContext;
        this.mNews = mNews;
        this.shareMoney = shareMoney;
        this.readerMoney = readerMoney;
        mInflater = LayoutInflater.from(mContext);
    }

	@Override
	public int getCount() {
		return mNews.size();
	}

	@Override
	public Object getItem(int position) {
		return mNews.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an entry's id changes if entries before it are added
		// or removed.
		return position;
	}
	class ViewHolderOne{
		
		private TextView title;
		
		private ImageView imageOne;
		private ImageView imageTwo;
		private ImageView imageThree;
		
		//浏览次数
		private TextView readTimes;
		//分享价格
		private TextView sharePrice;
		//浏览价格
		private TextView readPrice;
		//发布时间
		private TextView createTime;
	}
	
	class ViewHolderTwo{
		
		private TextView title;
		private TextView contnet;
		
		//浏览次数
		private TextView readTimes;
		//分享价格
		private TextView sharePrice;
		//浏览价格
		private TextView readPrice;
		
	}
	class ViewHolderThree{
		
		private TextView title;
		private ImageView image;
		
		//浏览次数
		private TextView readTimes;
		//分享价格
		private TextView sharePrice;
		//浏览价格
		private TextView readPrice;
		
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolderOne holderOne = null;
		
		// A null convertView means no recycled row is available, so the layout is inflated, each
		// child is looked up once and the children are kept in a holder on the tag; otherwise that
		// holder is reused.
		if (convertView == null) {
			holderOne = new ViewHolderOne();
			convertView = mInflater.inflate(R.layout.news_item_01, parent,false);
			holderOne.title = (TextView) convertView.findViewById(R.id.id_title);
			holderOne.imageOne = (ImageView) convertView.findViewById(R.id.image_one);
			holderOne.imageTwo = (ImageView) convertView.findViewById(R.id.image_two);
			holderOne.imageThree = (ImageView) convertView.findViewById(R.id.image_three);
			
			holderOne.readTimes = (TextView) convertView.findViewById(R.id.tv_views_times);
			holderOne.sharePrice = (TextView) convertView.findViewById(R.id.tv_share_price);
			holderOne.readPrice  = (TextView) convertView.findViewById(R.id.tv_browse_price);
			holderOne.createTime  = (TextView) convertView.findViewById(R.id.tv_time);
			
			convertView.setTag(holderOne);
		}else {
			holderOne = (ViewHolderOne) convertView.getTag();
		}
		holderOne.title.setText(mNews.get(position).getTitle());
		
		// The cover field is a comma-separated list of image URLs; for example "a,b" gives two
		// entries, which shows images one and two while image three stays hidden.
		String[] coverArray = mNews.get(position).getCoverUrl().split(",");
		
		// Hide the second and third images first, because a recycled row may still show them from
		// an entry with more covers; the loop then shows only the slots that have a URL.
		holderOne.imageTwo.setVisibility(View.GONE);
		holderOne.imageThree.setVisibility(View.GONE);
		// Only the first three URLs are used; later entries match no branch and are skipped.
		for (int i = 0; i < coverArray.length; i++) {
			if (i == 0) {
				holderOne.imageOne.setVisibility(View.VISIBLE);
				Picasso.with(MoneyTreeApplication.app).load(coverArray[0]).
				placeholder(R.drawable.default_head_icon)
				.into(holderOne.imageOne);
			}else if (i == 1) {
				
				holderOne.imageTwo.setVisibility(View.VISIBLE);	
				Picasso.with(MoneyTreeApplication.app).load(coverArray[1]).
				placeholder(R.drawable.default_head_icon)
				.into(holderOne.imageTwo);
				
			}else if (i == 2) {
				
				holderOne.imageThree.setVisibility(View.VISIBLE);
				Picasso.with(MoneyTreeApplication.app).load(coverArray[2]).
				placeholder(R.drawable.default_head_icon)
				.into(holderOne.imageThree);
			}
		}
		
		 holderOne.createTime.setText(Utils.getBeforeTimeChinese(mNews.get(position).getPubTime()));
		 holderOne.readTimes.setText("阅读" + mNews.get(position).getView());
		 // Amounts are stored in hundredths: a shareMoney of 250 becomes 2.5 before DECIMAL_FORMAT
		 // renders it.
		 holderOne.sharePrice.setText("分享" +  Utils.DECIMAL_FORMAT.format(shareMoney/100.0));
		 holderOne.readPrice.setText("浏览" +  Utils.DECIMAL_FORMAT.format(readerMoney/100.0));
		return convertView;
	}

}
