/*
 * Hosts the chat screens in one container, swapping fragments through a back stack: the chat list
 * first, then a chat with one user, the IRC view or the contact picker. onCreate registers the
 * activity with DriverMessageHandler. showMessage forwards each message object to the chat or IRC
 * fragment currently filling the container, and logs it otherwise. Back and the home button pop
 * one fragment at a time and finish the activity once only the bottom entry is left.
 */
package com.zenvobex.android.taxista.genericdriver.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.zenvobex.android.taxista.genericdriver.R;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.ChatFragment;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.IrcFragment;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.ListChatFragment;
import com.zenvobex.android.taxista.genericdriver.activity.fragment.ListContactFragment;
import com.zenvobex.android.taxista.genericdriver.handler.DriverMessageHandler;
import com.zenvobex.android.taxista.genericdriver.model.ChatUser;

import org.json.JSONObject;

public class ChatActivity extends DriverFragmentActivity implements
		ListChatFragment.ChatContactClickListener, ListContactFragment.ContactSelectedListener {

	private ListChatFragment listChatFragment;
	private ChatFragment chatFragment;
	private IrcFragment ircFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);

		if (listChatFragment == null) {
			listChatFragment = new ListChatFragment();
		}

		// The first fragment is put on the back stack too, which is why onBackPressed treats a
		// count of 1 as the bottom. A recreated activity gets its back stack back, so the list is
		// pushed only on the first creation.
		if (savedInstanceState == null) {
			showFragment(listChatFragment, "tagListChat");
		}
		DriverMessageHandler.instance().setActivity(this);
	}

	/**
	 * A non-null tag adds the replacement to the back stack so back can undo it; every caller here
	 * passes a tag.
	 */
	public void showFragment(Fragment fragment, String tag) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.chatContainer, fragment);
		if (tag != null)
			ft.addToBackStack(tag);
		ft.commit();
	}

	@Override
	public void ChatContactClick(ChatUser receiver) {

		Bundle bundle = new Bundle();
		// The chosen user is passed as a Serializable under "receiver" in the fragment's
		// arguments.
		bundle.putSerializable("receiver", receiver);

		ChatFragment chatFragment = new ChatFragment();
		chatFragment.setArguments(bundle);
		showFragment(chatFragment, "tagChatFrag");
	}

	@Override
	public void IRCClick() {

		ircFragment = new IrcFragment();
		showFragment(ircFragment, "tagIRCFrag");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.main_action_bar, menu);
		menu.findItem(R.id.action_new_chat).setVisible(true);
		// Home-as-up is enabled here, and onOptionsItemSelected routes it to onBackPressed.
		getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int itemId = item.getItemId();

		if (itemId == android.R.id.home) {
			// Home behaves like the back key: it pops one fragment, or finishes at the bottom.
			onBackPressed();
		} else if (itemId == R.id.action_new_chat) {
			showFragment(new ListContactFragment(), "tagListContacts");
		} else {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	public void popFragment() {
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack();
	}

	@Override
	public void onBackPressed() {

		FragmentManager fm = getSupportFragmentManager();
		// More than one entry means a fragment sits above the chat list. For example, list then
		// chat gives a count of 2, and back pops to the list.
		if (fm.getBackStackEntryCount() > 1) {
			popFragment();
		} else {
			finish();
		}
	}

	public void showMessage(JSONObject respObject) {
		try {
			Fragment currentFragment = getSupportFragmentManager()
					.findFragmentById(R.id.chatContainer);

			// Only the fragment shown now receives the message; a fragment on the back stack does
			// not.
			if (currentFragment instanceof ChatFragment) {
				((ChatFragment) currentFragment).showMessage(respObject);
			} else if (currentFragment instanceof IrcFragment) {
				((IrcFragment) currentFragment).showMessage(respObject);
			} else {
				Log.d("CHAT ACTIVITY", respObject.toString());
			}
		} catch (Exception e) {

			e.printStackTrace();
		}

	}

	@Override
	public void ContactSelected(ChatUser chatUser) {

		// The contact picker is popped before the chat is pushed, so back from that chat returns
		// to the chat list. Both transactions are queued and run in this order.
		popFragment();

		chatFragment = new ChatFragment();

		Bundle bundle = new Bundle();
		bundle.putSerializable("receiver", chatUser);
		chatFragment.setArguments(bundle);
		showFragment(chatFragment, "tagChatFrag");
	}
}
