package cz.renlebex.apps.fdb.api;

import java.io.Serializable;

public class BaseItem implements Serializable {
	private static final long serialVersionUID = -3648786766505580345L;
	public static final String ICON = "icon";
	public static final String NORMAL = "normal";
	public static final String GALLERY_BIG = "big";
	public static final String GALLERY_LIST = "gallery";
	public static final String LIST = "list";
	
	public String image;
	
	public BaseItem() {
	}
	
	public void setImage(String img){
		image = img;
	}
	
	public String getImage(){
		// Adds the first character as a folder: "abc.jpg" becomes "a/abc.jpg"; null and "" stay
		// as they are.
		return image == null || image.length() == 0 ? image : image.substring(0,1)+"/"+image;
	}
	
}
