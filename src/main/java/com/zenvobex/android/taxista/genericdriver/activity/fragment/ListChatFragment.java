/*
 * Lists the signed-in driver's conversations and lets the host activity open one. onCreateView
 * builds the list and wires the fixed group-channel row. Each onResume sets the title and reloads
 * through load, using the observer built by observer(), which replaces the adapter's rows and
 * toggles the empty view. Clicks go to the host activity, which is cast to
 * ChatContactClickListener on every click. Subclasses swap getTitle, load and onUserClick to list
 * other users on the same screen.
 */
package com.zenvobex.android.taxista.genericdriver.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.DriverFragmentActivity;
import com.zenvobex.android.taxista.genericdriver.global.Utils;
import com.zenvobex.android.taxista.genericdriver.model.ChatUser;

import java.util.ArrayList;
import java.util.List;

import me.android.tools.reflect.Async;

/**
 * The driver's conversations, newest first, under a fixed row for the group channel.
 */
public class ListChatFragment extends Fragment {

	/**
	 * The host activity must implement this, since the click handlers cast getActivity() to it.
	 */
	public interface ChatContactClickListener {
		void ChatContactClick(ChatUser receiver);

		void IRCClick();
	}

	protected ArrayAdapter<ChatUser> adapter;
	protected TextView emptyView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_list_chat, container, false);
		view.findViewById(R.id.chatGroup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ChatContactClickListener) getActivity()).IRCClick();
			}
		});
		emptyView = (TextView) view.findViewById(R.id.chatListEmpty);
		adapter = createAdapter();
		ListView list = (ListView) view.findViewById(R.id.chatList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				onUserClick(adapter.getItem(position));
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setTitle(getTitle());
		// Reloads on every resume, not only at creation, so each return to the screen fetches the
		// list again.
		load(observer());
	}

	protected int getTitle() {
		return R.string.chat_title;
	}

	protected void load(Async.Observer<List<ChatUser>> observer) {
		((DriverFragmentActivity) getActivity()).getDS().getChatConversations(observer);
	}

	protected void onUserClick(ChatUser user) {
		((ChatContactClickListener) getActivity()).ChatContactClick(user);
	}

	protected Async.Observer<List<ChatUser>> observer() {
		return new Async.Observer<List<ChatUser>>() {
			@Override
			public void onResult(List<ChatUser> users) {
				// The answer can arrive after the fragment has left its activity; then no view is
				// touched.
				if (!isAdded())
					return;
				// Rows are replaced rather than appended, so repeated resumes do not duplicate
				// contacts. A null list leaves the adapter empty and shows the empty view.
				adapter.clear();
				if (users != null)
					for (ChatUser user : users)
						adapter.add(user);
				emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
			}

			@Override
			public void onError(Throwable error) {
				// On error the previous rows are kept and the empty view is made visible.
				if (isAdded())
					emptyView.setVisibility(View.VISIBLE);
			}
		};
	}

	/** Rows with the contact's name and, when known, the last message and its date. */
	private ArrayAdapter<ChatUser> createAdapter() {
		return new ArrayAdapter<ChatUser>(getActivity(), R.layout.row_chat_contact,
				R.id.chatContactName, new ArrayList<ChatUser>()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				ChatUser user = getItem(position);
				((TextView) row.findViewById(R.id.chatContactName)).setText(user.getFullName());
				TextView text = (TextView) row.findViewById(R.id.chatContactText);
				TextView date = (TextView) row.findViewById(R.id.chatContactDate);
				// The last message goes through Utils.cutString with 30 as its length argument; a
				// missing message leaves the line blank.
				text.setText(user.getLastMessage() == null ? "" : Utils.cutString(user.getLastMessage(), 30));
				// A missing date likewise leaves the field blank instead of calling the formatter.
				date.setText(user.getDate() == null ? "" : Utils.getTimeCustom(user.getDate()));
				return row;
			}
		};
	}
}
