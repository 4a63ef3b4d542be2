/*
 * A SimpleAdapter over the saved-account list whose rows carry a delete control. Pressing it
 * deletes that row's account from the database by the row map's "id", drops the row from the
 * shared item list and refreshes. It then asks the live login fragment, if there is one, to reset
 * its user.
 */
package com.rensarix.sdk.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.rensarix.sdk.Util.ResId;
import com.rensarix.sdk.Util.YYSQLiteHelper;
import com.rensarix.sdk.fragment.LoginViewFragment;

import java.util.List;
import java.util.Map;

public class YYLoginUserAdapter extends SimpleAdapter {
	protected Context m_context = null;
	protected List<Map<String, Object>> m_items = null;

	public YYLoginUserAdapter(Context context, List<Map<String, Object>> items, int resource, String[] from, int[] to) {
		super(context, items, resource, from, to);
		m_context = context;
		m_items = items;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		// A new listener is set on every getView, replacing any on a recycled view, so position
		// always matches the row now shown.
		view.findViewById(ResId.getResId("id", "rensarix_login_list_user_delete")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 删除这一行保存的帐号
				new YYSQLiteHelper(m_context).deleteData((Integer) m_items.get(position).get("id"));
				// m_items is the same list handed to super, so removing from it changes what the
				// adapter shows.
				m_items.remove(position);
				notifyDataSetChanged();
				if (LoginViewFragment.s_loginFragment != null) {
					LoginViewFragment.s_loginFragment.resetUser();
				}
			}
		});
		return view;
	}
}
