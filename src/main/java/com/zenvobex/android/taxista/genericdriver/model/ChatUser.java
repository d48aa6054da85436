/*
 * Holds one chat contact's id, name and kind, plus the last message and its date for conversation
 * lists. It is serializable so it can travel in a fragment's arguments as "receiver". Setters
 * return the object for chaining, and is() decides identity from id together with kind.
 */
package com.zenvobex.android.taxista.genericdriver.model;

import com.zenvobex.android.taxista.genericdriver.global.Utils;

import java.io.Serializable;

/**
 * A chat contact: a driver or an operator of the company.
 */
public class ChatUser implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private String firstName = "";
	private String lastName = "";
	/**
	 * is() calls equals on this value, so it starts non-null.
	 */
	private String typeUser = Utils.TYPE_USER_DRIVER;
	private String lastMessage;
	private String date;

	public int getId() {
		return id;
	}

	public ChatUser setId(int id) {
		this.id = id;
		return this;
	}

	public String getFirstName() {
		return firstName;
	}

	public ChatUser setFirstName(String firstName) {
		this.firstName = firstName;
		return this;
	}

	public String getLastName() {
		return lastName;
	}

	public ChatUser setLastName(String lastName) {
		this.lastName = lastName;
		return this;
	}

	public String getTypeUser() {
		return typeUser;
	}

	public ChatUser setTypeUser(String typeUser) {
		this.typeUser = typeUser;
		return this;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public ChatUser setLastMessage(String lastMessage) {
		this.lastMessage = lastMessage;
		return this;
	}

	public String getDate() {
		return date;
	}

	public ChatUser setDate(String date) {
		this.date = date;
		return this;
	}

	public String getFullName() {
		// Trimmed so a missing first or last name leaves no stray space; for example "" and "X"
		// give "X".
		return (firstName + " " + lastName).trim();
	}

	/** Same contact: same id and same kind of user. */
	public boolean is(int id, String typeUser) {
		// Ids can repeat between drivers and operators, so the kind must match as well; a null
		// typeUser argument never matches.
		return this.id == id && this.typeUser.equals(typeUser);
	}
}
