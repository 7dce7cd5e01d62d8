/*
 * Wraps a JComboBox so that each entry pairs a key with the text shown to the user, and callers
 * can read either part back from the selection.
 */
package com.lorsaza.Jutil.swing;

import javax.swing.JComboBox;

/**
 * Combo box whose items carry a key and a display name.
 */
@SuppressWarnings("rawtypes")
public class IComboBox extends JComboBox {
	/**
	 * Holds one entry. The combo box renders it through toString, which returns view_name.
	 */
	class item_t{
		public String key;
		public String view_name;
		public String toString() {
			return view_name;
		}
	}
	public void addItem(String key) {
		item_t item = new item_t();
		item.key = key;
		item.view_name = key;
		super.addItem(item);
	}
	public void addItem(String key,String view_name) {
		item_t item = new item_t();
		item.key = key;
		item.view_name = view_name;
		super.addItem(item);
	}
	/**
	 * Expects a selected item_t. With nothing selected, item is null and reading key throws
	 * NullPointerException. An entry of another type added through JComboBox's own methods would
	 * fail the cast.
	 */
	public String getSelectedKey() {
		item_t item = (item_t)this.getSelectedItem();
		return item.key;
	}
	public String getSelectedViewName() {
		item_t item = (item_t)this.getSelectedItem();
		return item.view_name;
	}
	
}
