/*
 * Reuses the conversation list screen to list contacts. It hides the group-channel row after the
 * parent builds the view, fetches contacts instead of conversations, shows its own title, and
 * reports a click through ContactSelectedListener, which the host activity must implement.
 * Loading, the empty view and the row layout come unchanged from ListChatFragment.
 */
package com.zenvobex.android.taxista.genericdriver.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.DriverFragmentActivity;
import com.zenvobex.android.taxista.genericdriver.model.ChatUser;

import java.util.List;

import me.android.tools.reflect.Async;

/**
 * The company's drivers and operators, to start a chat with one of them.
 */
public class ListContactFragment extends ListChatFragment {

	public interface ContactSelectedListener {
		void ContactSelected(ChatUser chatUser);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// The parent has already inflated the layout and wired the row's click, so the row can be
		// hidden here.
		view.findViewById(R.id.chatGroup).setVisibility(View.GONE);
		return view;
	}

	@Override
	protected int getTitle() {
		return R.string.new_chat;
	}

	@Override
	protected void load(Async.Observer<List<ChatUser>> observer) {
		((DriverFragmentActivity) getActivity()).getDS().getChatContacts(observer);
	}

	@Override
	protected void onUserClick(ChatUser user) {
		((ContactSelectedListener) getActivity()).ContactSelected(user);
	}
}
