/*
 * Searches for people or loads one person's detail. Each public method builds a query, fetches XML
 * through XMLRetriever and passes it to parse, which calls back ElementStart, ElementText and
 * ElementEnd. The callbacks share the current person, film and job, plus the entity string that
 * routes text to one of them. Search collects every actor element into actors. Detail fills a
 * single person from the root element, with nested film and job elements attached to it.
 */
package cz.renlebex.apps.fdb.api;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

public class PersonT extends BaseParser {

    private ArrayList<Person> actors;
    private Person person;
    private Film film;
    private Job job;
    private String entity;

    public ArrayList<Person> Search(String search, int limit) {
        // The mode and entity must be reset before parsing, because the callbacks read both and
        // the instance may be reused.
        detail = false;
        entity = "";
        actors = new ArrayList<Person>();

        String encodedSearch;
        encodedSearch = search;
        // The search text is Base64-encoded and then passed through encodeString, matching the
        // base64=1 parameter in the query.
        encodedSearch = encodeBase64(encodedSearch);
        encodedSearch = encodeString(encodedSearch);

        String queryString = "?user=" + user + "&key=" + getHash() + "&limit=" + limit + "&akce=5&base64=1&hledat=" + encodedSearch;
        parse(XMLRetriever.getXML(queryString, ltimestamp));
        return actors;
    }

    public Person Detail(int id) {
        detail = true;
        entity = "";
        person = new Person();

        String queryString = "?user=" + user + "&key=" + getHash() + "&akce=6&typ=0&id=" + id;
        parse(XMLRetriever.getXML(queryString, ltimestamp));
        return person;
    }

    @Override
    protected void ElementStart(String name, XmlPullParser xpp) {
        if (name.equals("actor")) {
            person = new Person();
            entity = "person";
        } else if (name.equals("root") && detail == true) {
            person = new Person();
            entity = "person";
        } else if (name.equals("film")) {
            film = new Film();
            entity = "film";
        } else if (name.equals("job")) {
            job = new Job();
            entity = "job";
        }
    }

    @Override
    protected void ElementEnd(String name) {
        if (name.equals("actor")) {
            actors.add(person);
            entity = "";
        } else if (name.equals("film")) {
            // Person.addFilm keeps only the film, so the year passed as its first argument is not
            // stored.
            person.addFilm(film.getYear(), film);
            entity = "";
        } else if (name.equals("job")) {
            // A job is attached to the film that is currently open, so job elements are expected
            // inside a film element.
            film.addJob(job);
            entity = "";
        }
    }

    @Override
    protected void ElementText(String name, XmlPullParser xpp) {
        // Text goes to whichever object entity names. Closing an actor, film or job clears entity,
        // so text after it is ignored until the next of those elements opens.
        if (name != null) {
            if (entity.equals("person")) {
                if (name.equals("id")) person.id = Integer.parseInt(xpp.getText());
                else if (name.equals("name")) person.name = xpp.getText();
                else if (name.equals("lastname")) person.lastname = xpp.getText();
                else if (name.equals("nick")) person.nick = xpp.getText();
                else if (name.equals("image")) person.setImage(xpp.getText());
                else if (name.equals("birthday")) person.birthday = xpp.getText();
                else if (name.equals("death")) person.death = xpp.getText();
                else if (name.equals("info")) person.info = xpp.getText();
                else if (name.equals("nationality")) person.nationality = xpp.getText();
                else if (name.equals("age")) person.age = xpp.getText();
                else if (name.equals("profession")) person.job = xpp.getText();
            } else if (entity.equals("film")) {
                if (name.equals("id"))  film.id = Integer.parseInt(xpp.getText());
                else if (name.equals("title"))  film.title = xpp.getText();
                else if (name.equals("orig_title"))  film.orig_title = xpp.getText();
                else if (name.equals("year")) film.setYear(xpp.getText());
                else if (name.equals("rating")) film.rating = Integer.parseInt(xpp.getText()) / 10.0;
                else if (name.equals("image"))  film.setImage(xpp.getText());
            } else if (entity.equals("job")) {
                if (name.equals("title"))  job.title = xpp.getText();
                else if (name.equals("nick"))  job.nick = xpp.getText();
            }
        }
    }
}
