/*
 * Finds views under the root it was built on and starts requests. id() looks a view up under the
 * activity window or root view and stores it as the current view. The typed getters return that
 * view and the chained setters act on it until the next id(). Every ajax overload ends in the
 * five-argument one, which configures the AjaxCallback and starts it asynchronously, while sync
 * runs a prepared callback on the calling thread.
 */
package com.solralix.util.androidquery;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solralix.util.androidquery.callback.AjaxCallback;
import com.solralix.util.request.JsonParseAble;

/**
 * Finds views under the root it was made on (an activity's window or a view) and starts ajax
 * requests. id(...) picks the view that the getters and the chained setters work on.
 */
public class AQuery {

	private Activity act;
	private View root;
	/**
	 * The current view: replaced by every id() call, and null when the id was not found or there
	 * is no root.
	 */
	private View view;

	public AQuery(Activity act) {
		this.act = act;
	}

	public AQuery(View root) {
		this.root = root;
	}

	/** No root: only ajax is used on it. */
	public AQuery(Context context) {
	}

	public View findView(int id) {
		// An activity lookup searches the whole window, a root lookup searches only under that
		// view, and with neither the result is null.
		if (act != null) {
			return act.findViewById(id);
		}
		return root == null ? null : root.findViewById(id);
	}

	public AQuery id(int id) {
		view = findView(id);
		return this;
	}

	public View getView() {
		return view;
	}

	public TextView getTextView() {
		// The typed getters cast without checking: a view of another type throws
		// ClassCastException, and a missing view gives null.
		return (TextView) view;
	}

	public EditText getEditText() {
		return (EditText) view;
	}

	public ImageView getImageView() {
		return (ImageView) view;
	}

	public Button getButton() {
		return (Button) view;
	}

	public ListView getListView() {
		return (ListView) view;
	}

	public GridView getGridView() {
		return (GridView) view;
	}

	public ProgressBar getProgressBar() {
		return (ProgressBar) view;
	}

	// The setters do nothing when the id was not found.
	public AQuery clicked(View.OnClickListener listener) {
		if (view != null) {
			view.setOnClickListener(listener);
		}
		return this;
	}

	public AQuery visibility(int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
		return this;
	}

	public AQuery text(CharSequence text) {
		// The view is cast to TextView, so calling text() on any other view type throws
		// ClassCastException.
		if (view != null) {
			((TextView) view).setText(text);
		}
		return this;
	}

	public AQuery clickable(boolean clickable) {
		if (view != null) {
			view.setClickable(clickable);
		}
		return this;
	}

	public <K> AQuery ajax(String url, Class<K> type, AjaxCallback<K> callback) {
		// The shorter overloads pass an expire of 0 and, where no instance is given, null.
		return ajax(url, type, 0, callback, null);
	}

	/** expire (a cache time) is accepted and ignored: every caller passes -1, nothing is cached. */
	public <K> AQuery ajax(String url, Class<K> type, long expire, AjaxCallback<K> callback) {
		return ajax(url, type, expire, callback, null);
	}

	public <K> AQuery ajax(String url, Class<K> type, AjaxCallback<K> callback, JsonParseAble instance) {
		return ajax(url, type, 0, callback, instance);
	}

	/**
	 * Requests off the main thread; the instance (if any) is filled by parse and handed to the
	 * callback, both on the main thread.
	 */
	public <K> AQuery ajax(String url, Class<K> type, long expire, AjaxCallback<K> callback, JsonParseAble instance) {
		// The callback carries the whole request: it gets the url, the result type and the parse
		// target, then starts, while expire goes no further.
		callback.url(url).type(type).jsonResult(instance).async();
		return this;
	}

	/** Runs the callback's request on the calling thread, parse and callback included. */
	public AQuery sync(AjaxCallback<?> callback) {
		callback.sync();
		return this;
	}
}
