/*
 * Loads the photo list for one film and parses it into Foto objects. getPhotos sends the query and
 * calls parse. BaseParser then calls ElementStart, ElementText and ElementEnd: a foto element
 * starts a new Foto, its child text fills that Foto, and its end appends it to items.
 */
package cz.renlebex.apps.fdb.api;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class FotoT extends BaseParser {

	private Foto foto;

	private String entity;
	
	ArrayList<Foto> items;

	public ArrayList<Foto> getPhotos(int film_id) {
		detail = false;
		// Reset to "" after each foto element, so text outside a foto is ignored.
		entity = "foto";
		items = new ArrayList<Foto>();

		// akce=3 selects the photo query for the given film id.
		String searchString = "?user=" + user + "&key=" + getHash()
				+ "&akce=3&id=" + film_id;

		String xml = XMLRetriever.getXML(searchString, ltimestamp);
		
		parse(xml);
		
		return items;
	}

	@Override
	protected void ElementStart(String tag, XmlPullParser xpp) {
		if (tag.equals("foto")) {
			foto = new Foto();
			entity = "foto";
		}
	}

	@Override
	protected void ElementEnd(String tag) {
		if (tag.equals("foto")) {
			items.add(foto);
			entity = "";
		}
	}

	@Override
	protected void ElementText(String tag, XmlPullParser xpp) {
		if (tag == null)
			return;

		if (entity.equals("foto")) {

			if (tag.equals("image")) {
				foto.setImage(xpp.getText());
			} else if (tag.equals("author")) {
				foto.author = xpp.getText();
			} else if (tag.equals("source")) {
				foto.source = xpp.getText();
			} else if (tag.equals("actors")) {
				foto.actors = xpp.getText();
			}
		}
	}

}
