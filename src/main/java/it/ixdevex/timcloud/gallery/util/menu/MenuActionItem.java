/*
 * Holds one menu entry: the drawable id of its icon, the string id of its label, and its action
 * type. The adapter stores the action type as the row tag, and image id 0 means no icon.
 */
package it.ixdevex.timcloud.gallery.util.menu;

public class MenuActionItem {

	private int mImageId;
	private int mLabelId;
	private MenuActionFactory.MENU_ACTION_TYPE mActionType;

	public int getImageId() {
		return mImageId;
	}

	public void setImageId(int mImageId) {
		this.mImageId = mImageId;
	}

	public int getLabelId() {
		return mLabelId;
	}

	public void setLabelId(int labelId) {
		this.mLabelId = labelId;
	}

	public MenuActionFactory.MENU_ACTION_TYPE getActionType() {
		return mActionType;
	}

	public void setActionType(MenuActionFactory.MENU_ACTION_TYPE mActionType) {
		this.mActionType = mActionType;
	}

}
