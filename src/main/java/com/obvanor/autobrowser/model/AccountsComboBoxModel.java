/*
 * Combo box model preloaded with four fixed account credentials, in the order added; the first
 * becomes the initial selection, as DefaultComboBoxModel selects the first item added to an empty
 * model.
 */
package com.obvanor.autobrowser.model;

import com.obvanor.autobrowser.domain.Credentials;

import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

public class AccountsComboBoxModel extends DefaultComboBoxModel<Credentials> {
	public AccountsComboBoxModel() {
		Vector<Credentials> list = new Vector<>();
		//默认账号
		list.add( new Credentials("10000000001","PASSWORD_PLACEHOLDER"));
		list.add(new Credentials("10000000002","PASSWORD_PLACEHOLDER"));
		list.add(new Credentials("20000001","PASSWORD_PLACEHOLDER"));
		list.add(new Credentials("20000002","PASSWORD_PLACEHOLDER"));
		for (Credentials credentials : list) {
			super.addElement(credentials);
		}
	}
}
