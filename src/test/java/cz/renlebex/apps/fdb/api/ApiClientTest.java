/*
 * Calls each api request class the way the app's screens do, against the server that
 * Host.pointAppAtStandIn sets up, and checks the parsed objects against /apistub/data.json. item
 * looks up a record by id and assertFilm compares a film with it, so most checks follow that file
 * rather than fixed literals. setUp empties the favourite cinemas before every test, and favourite
 * adds one back where a test needs it. The user checks read JAN's account but register a new
 * account before changing anything.
 */
package cz.renlebex.apps.fdb.api;

import static org.junit.Assert.*;

import com.google.gson.*;

import cz.renlebex.apps.fdb.Host;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each api request class, called as the screens call it, against the stand-in and its data.json. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
	private static final String HHMM = "\\d\\d:\\d\\d";
	/**
	 * Static, so data.json is parsed once and then reused by later tests through the null check in
	 * setUp.
	 */
	private static JsonObject data;
	/**
	 * Today's date in two formats: the one sent with requests and the one the parsed start dates
	 * carry.
	 */
	private final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	private final String todayCz = new SimpleDateFormat("dd.MM.yyyy").format(new Date());

	@Before
	public void setUp() throws Exception {
		Host.pointAppAtStandIn(RuntimeEnvironment.getApplication());
		CinemaT.DeleteAllFavourites();
		if (data == null)
			data = JsonParser.parseReader(new InputStreamReader(
					getClass().getResourceAsStream("/apistub/data.json"), "UTF-8")).getAsJsonObject();
	}

	/**
	 * A linear search by id. A missing record fails the test with the list name and id, instead of
	 * returning null.
	 */
	private static JsonObject item(String list, int id) {
		for (JsonElement e : data.getAsJsonArray(list))
			if (e.getAsJsonObject().get("id").getAsInt() == id)
				return e.getAsJsonObject();
		throw new AssertionError(list + " has no " + id);
	}

	/** Title, year and rating (sent in tenths) as in data.json. */
	private static void assertFilm(Film f) {
		JsonObject o = item("films", f.id);
		assertEquals(o.get("title").getAsString(), f.title);
		assertEquals(o.get("year").getAsInt(), f.year);
		// A rating of 0 is taken as unrated and skipped. Otherwise the stored tenths are divided
		// by 10.0, so 78 compares as 7.8.
		if (f.rating > 0)
			assertEquals(o.get("rating").getAsInt() / 10.0, f.rating, 1e-9);
	}

	private static <T> List<Integer> ids(List<T> l, Function<T, Integer> id) {
		return l.stream().map(id).collect(Collectors.toList());
	}

	/** As a cinema list's star does: a listed cinema added to the favourites and saved. */
	private static void favourite(String town, int id) {
		for (Cinema c : new CinemaT().getCinemaList(town))
			if (c.id == id)
				CinemaT.getFavouriteCinemas().add(c);
		CinemaT.saveFavouriteCinemas();
		assertEquals(String.valueOf(id), CinemaT.getFavouriteIds());
	}

	@Test
	public void filmT() {
		ArrayList<Film> found = new FilmT().Search("bouřka", 10);
		assertEquals(1, found.size());
		assertFilm(found.get(0));
		assertEquals("Summer Storm / Bouřka v létě", found.get(0).orig_title + " / " + found.get(0).next_title);

		// With cinema 12 as a favourite, the film detail lists where it is playing.
		favourite("praha", 12);
		Film d = new FilmT().Detail(1001);
		assertFilm(d);
		assertEquals("115 11.02.1999", d.length + " " + d.premiere_cz);
		assertEquals("Česko / Slovensko", d.getCountries());
		assertEquals(Arrays.asList("Komedie", "Drama"), d.genres);
		assertTrue(d.info.startsWith("<b>Rodinná komedie</b> o jednom"));
		assertEquals("Novák", d.persons.get("director").get(0).lastname);
		assertEquals("Marie", d.persons.get("actor").get(0).nick);
		Comment c = d.getComments().get(d.getComments().size() - 1); // oldest: 9001 of data.json
		assertEquals("9001 karel 9 Vracím se k němu každé léto. Herci & hudba <3", c.id + " " + c.user + " " + c.rating + " " + c.text);
		assertEquals("[Kino Vltava Vodní 12]", d.getCinemas().toString());
		assertTrue(d.getRunTvCount() > 0);
		for (FilmInTv t : d.getRunTv()) { // only favourite stations (filter on by default)
			assertTrue(StationT.getFavouriteIds().contains(t.id));
			assertEquals(item("stations", t.id).get("name").getAsString(), t.name);
			assertTrue(t.starttime.matches(HHMM));
		}
		Episode e = new FilmT().Detail(1006).getEpisodes().get(0); // 4, by series and part
		assertEquals("Mlha 1/1", e.title + " " + e.serie + "/" + e.dil);
	}

	/** No favourite cinemas: kina= is empty, so XMLRetriever puts the query in the URL, not the form. */
	@Test
	public void emptyValueGoesInTheUrlAndStillAnswers() throws Exception {
		assertEquals("", CinemaT.getFavouriteIds());
		Method form = XMLRetriever.class.getDeclaredMethod("formatParams", String.class);
		form.setAccessible(true);
		// A null result means that no form body is built.
		assertNull(form.invoke(null, "?akce=2&typ=0&id=1007&kina="));

		Film d = new FilmT().Detail(1007);
		assertFilm(d);
		assertEquals("Vzdát se dá vždycky. Zítra.", d.motto);
		assertTrue(d.getVideos().get(0).stream.endsWith("/trailer1007.mp4"));
		assertEquals(0, d.getCinemasCount());
		assertEquals(0, new CinemaT().getFavouriteProgram(today).size());
		// An empty parameter value still gets a normal answer, not a transport error.
		assertFalse(XMLRetriever.isError());
	}

	@Test
	public void personT() {
		ArrayList<Person> found = new PersonT().Search("svobodová", 5);
		assertEquals(1, found.size());
		Person p = found.get(0);
		assertEquals("502 Petra 06.11.1971 Herečka", p.id + " " + p.name + " " + p.birthday + " " + p.job);

		Person d = new PersonT().Detail(501);
		assertEquals("Novák", d.lastname);
		assertEquals("Režisér rodinných komedií a autor scénářů.", d.info);
		assertEquals(Arrays.asList(1007, 1003, 1004, 1001), ids(d.getFilms(), f -> f.id)); // newest first
		d.getFilms().forEach(ApiClientTest::assertFilm);
		// Each job is bracketed, and a newline separates them; the string ends with a space.
		assertEquals("[Režie]\n[Scénář] ", d.getFilms().get(3).getJobs());
	}

	@Test
	public void fotoT() {
		ArrayList<Foto> photos = new FotoT().getPhotos(1001);
		assertEquals(3, photos.size());
		assertEquals("T. Horák, Archiv štábu", photos.get(0).author + ", " + photos.get(0).source);
		assertEquals("Karel Dvořák, Petra Svobodová", photos.get(1).actors);
		// A photo without actors has null actors, not an empty string.
		assertNull(photos.get(2).actors);
		// A film without photos gives an empty list rather than null.
		assertEquals(0, new FotoT().getPhotos(1002).size());
	}

	@Test
	public void stationT() {
		ArrayList<Station> all = StationT.getFavouriteSortedStations(82);
		List<Integer> expected = new ArrayList<Integer>(StationT.getFavouriteIds()); // the 12 defaults
		expected.addAll(Arrays.asList(8, 24, 40)); // then the others in server order
		assertEquals(expected, ids(all, s -> s.id));
		for (Station s : all)
			assertEquals(item("stations", s.id).get("logo").getAsString(), s.image);
	}

	@Test
	public void programT() {
		ArrayList<Program> day = new ProgramT().getProgram(4, today, new ArrayList<Integer>(), 0);
		assertEquals(14, day.size()); // ČT1 plays schedule A
		assertEquals("Dobré ráno 06:00 " + todayCz + " 1", day.get(0).film.title + " " + day.get(0).starttime + " " + day.get(0).startdate + " " + day.get(0).type);
		assertEquals("Noční zprávy", day.get(12).film.title);
		assertNotEquals(todayCz, day.get(12).startdate); // after midnight
		assertFilm(day.get(1).film);

		// Shows what is playing now, with the twelve favourite stations first and in their order.
		ArrayList<Run> now = ProgramT.getFavouriteSortedRunList();
		assertEquals(15, now.size());
		assertEquals(StationT.getFavouriteIds(), ids(now, r -> r.station.id).subList(0, 12));
		for (Run r : now) {
			assertEquals(item("stations", r.station.id).get("name").getAsString(), r.station.name);
			assertTrue(r.starttime.matches(HHMM) && r.endtime.matches(HHMM));
			// state stays within 0 to 100 on every row.
			assertTrue(r.state >= 0 && r.state <= 100 && r.film.title != null && r.title1 != null);
			// Rows whose film id is 0 or less have no film record to compare with.
			if (r.film.id > 0)
				assertFilm(r.film);
		}

		ArrayList<Since> since = ProgramT.getFavouriteSortedSinceList(20);
		assertEquals(15, since.size());
		Since ct1 = since.get(0);
		assertEquals("4 20:00 22:00", ct1.station.id + " " + ct1.stattime1 + " " + ct1.stattime2);
		assertFilm(ct1.film1);
		assertFilm(ct1.film2);

		ArrayList<Tip> tips = ProgramT.getTipList(2);
		assertFalse(tips.isEmpty());
		for (Tip t : tips) {
			assertTrue(StationT.getFavouriteIds().contains(t.id));
			// The string comparison works because the times are zero-padded HH:MM, so "18:00" or
			// later means evening tips.
			assertTrue(t.time.matches(HHMM + " - " + HHMM) && t.time.compareTo("18:00") >= 0);
			assertFilm(t.film);
		}
		// Offset 0 returns only today's tips.
		for (Tip t : ProgramT.getTipList(0))
			assertEquals(todayCz, t.startdate);
	}

	@Test
	public void multiProgramT() {
		// The third argument is passed as null here.
		Hashtable<Integer, ArrayList<Program>> p = new MultiProgramT().getPrograms(
				new ArrayList<Integer>(Arrays.asList(5, 18)), today, null);
		assertEquals(11, p.get(5).size()); // ČT2: schedule C
		assertEquals(12, p.get(18).size()); // Nova Cinema: schedule B
		assertEquals("Ranní hudba", p.get(5).get(0).film.title);
		Program first = p.get(18).get(0);
		assertEquals(1004, first.film.id);
		assertEquals("Grandpa's Garden 06:00-08:00", first.caption + " " + first.starttime + "-" + first.endtime);
	}

	@Test
	public void cinemaT() {
		// Each town prints as slug, name and cinema count, separated by bars.
		assertEquals("[brno|Brno|2, znojmo|Znojmo|1]", new CinemaT().getTownList("jihomoravsky").toString());
		assertEquals("[Kino Morava Masarykova 8, Kino Svět Kobližná 2]", new CinemaT().getCinemaList("brno").toString());

		ArrayList<CinemaFilm> shows = new CinemaT().getCinemaDetail(12).films;
		assertEquals(10, shows.size()); // 7 days of 1007, 1008 on Sat+Sun, 1001 on Wed
		assertFilm(shows.get(0));
		assertEquals("1007 [17:30, 20:00] " + todayCz, shows.get(0).id + " " + shows.get(0).getTimes() + " " + shows.get(0).date);

		// Offset 0 and offset 3 return different sets of premieres, each in its own order.
		ArrayList<CinemaFilm> premieres = new CinemaT().getPremiere(0);
		assertEquals(Arrays.asList(1007, 1005, 1008), ids(premieres, f -> f.id));
		premieres.forEach(ApiClientTest::assertFilm);
		assertEquals(Arrays.asList(1003, 1004), ids(new CinemaT().getPremiere(3), f -> f.id));

		favourite("brno", 31);
		ArrayList<Cinema> fav = new CinemaT().getFavouriteProgram(today);
		assertEquals(1, fav.size());
		assertEquals("http://kino-morava.example/", fav.get(0).web);
		// rawTimes keeps the server's comma-separated text, while getTimes returns a list.
		assertEquals("1007 17:00, 19:45", fav.get(0).films.get(0).id + " " + fav.get(0).films.get(0).rawTimes);

		ArrayList<Cinema> near = new CinemaT().getNearCinemaList(50.08, 14.43);
		assertEquals(Arrays.asList(12, 14, 21, 22), ids(near, c -> c.id));
		// The nearby cinemas come sorted by distance: the first is under 1 km and the fourth
		// between 20 and 40 km.
		assertTrue(near.get(0).km < 1 && near.get(3).km > 20 && near.get(3).km < 40);
	}

	@Test
	public void userT() {
		assertEquals(UserT.VERIFY_OK, UserT.verifyUser("jan@example.cz", "heslo123"));
		assertTrue(UserT.isLogged());
		UserRating r = UserT.getFilmRating(1001);
		assertEquals(UserT.VERIFY_OK, r.mLoginState);
		assertEquals(Arrays.asList(8, 1, 0), Arrays.asList(r.getRating(), r.getVidel(), r.getChce()));

		UserFilmMeta seen = UserT.getSeen(0, 15, null, 1); // oldest first
		assertEquals(4, seen.count);
		assertEquals(Arrays.asList(1001, 1002, 1004, 1006), filmIds(seen));
		assertEquals(8, seen.items.get(0).userRating.getRating());
		// The text filter narrows the seen list to the one matching film.
		assertEquals(Arrays.asList(1002), filmIds(UserT.getSeen(0, 15, "vlak", 0)));
		assertEquals(Arrays.asList(1008, 1003, 1007), filmIds(UserT.getWant(0, 50, null)));
		UserFilmMeta lib = UserT.getFilmoteka(0, 15, null, 2); // title A-Z
		assertEquals(Arrays.asList(1004, 1001, 1006), filmIds(lib));
		assertEquals("Blu-ray Petr", lib.items.get(0).userLibrary.medium + " " + lib.items.get(0).userLibrary.komu);
		assertEquals(Arrays.asList("Komedie", "Drama"), lib.items.get(1).genres);
		UserFilmMeta dvd = UserT.getDVD(0, 15, null, 0);
		assertEquals(Arrays.asList(1005, 1002), filmIds(dvd));
		assertEquals("Koncerty", dvd.items.get(0).userLibrary.edice);
		assertEquals(Arrays.asList("Hudební", "Dokumentární"), dvd.items.get(0).genres);

		// a new account, so that the changes below leave jan's data as other tests expect it
		String nick = "t" + System.currentTimeMillis();
		// Registration signs the new account in, replacing JAN's sign-in.
		assertEquals(UserT.REG_OK, UserT.registerUser(nick, nick + "@example.cz"));
		assertTrue(UserT.isLogged());
		r = UserT.getFilmRating(1001); // signed with the md5 the server sent
		assertEquals(Arrays.asList(UserT.VERIFY_OK, 0), Arrays.asList(r.mLoginState, r.getRating()));
		// Each setter returns the value now stored, so clearing want returns 0.
		assertEquals(7, UserT.setRating(1003, 7));
		assertEquals(1, UserT.setSeen(1003, 1));
		assertEquals(1, UserT.setWant(1003, 1));
		assertEquals(0, UserT.setWant(1003, 0));
		r = UserT.getFilmRating(1003);
		assertEquals(Arrays.asList(7, 1, 0), Arrays.asList(r.getRating(), r.getVidel(), r.getChce()));

		// The & and <...> in the text check that markup characters survive the round trip
		// unchanged.
		Comment c = UserT.addComment(1003, "Výborné", "Napětí & <vlak>");
		assertTrue(c.id > 0);
		assertEquals(nick + " 7 Výborné Napětí & <vlak>", c.user + " " + c.rating + " " + c.title + " " + c.text);
		assertEquals("Nový", UserT.editComment(1003, c.id, "Nový", "text").title);
		assertEquals("Nový", UserT.getFilmRating(1003).komentar.title);
		// Deleting returns the deleted comment. The film then has no comment of this user.
		assertEquals(c.id, UserT.deleteComment(1003, c.id).id);
		assertNull(UserT.getFilmRating(1003).komentar);

		// This class's setUp does not sign out, so the new account is cleared here before other
		// tests run.
		UserT.clearData();
	}

	private static List<Integer> filmIds(UserFilmMeta m) {
		// Every list must come back signed in, and each film must match data.json before its id is
		// used.
		assertEquals(UserT.VERIFY_OK, m.mLoginState);
		m.items.forEach(ApiClientTest::assertFilm);
		return ids(m.items, f -> f.id);
	}

	@Test
	public void wrongPasswordIsRefused() {
		assertEquals(UserT.VERIFY_BAD, UserT.verifyUser("jan@example.cz", "spatne"));
		// A refused password is a normal answer, not a transport error.
		assertFalse(XMLRetriever.isError());
	}
}
