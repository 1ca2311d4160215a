package cz.renlebex.apps.fdb.api;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.Toast;

import cz.renlebex.apps.fdb.MyApp;
import cz.renlebex.apps.fdb.Preferences;
import cz.renlebex.apps.fdb.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * wrapper class for getting information from server
 * we provide request and server returns XML which we will parrse by one of our other classes
 *
 */
public class XMLRetriever {
	/**
	 * String resource id of the last error, or 0. It is shared across all callers, so isError and
	 * showErrorMessage reflect the most recent getXML.
	 */
	private static int error_message;
	
	/**
	 * @param searchString
	 * @param ltimestamp
	 * @return downloaded file from server (always XML)
	 */
	public synchronized static String getXML(String searchString, long ltimestamp) {  
		error_message = 0;
		String XML;
        try {  
        	// the given timestamp is sent as the Date header
        	Date currentDate = new Date(ltimestamp);
			String timestamp = DateUtils.formatDate(currentDate);
            DefaultHttpClient httpClient = new DefaultHttpClient();  
            HttpPost httpPost;
            // Sent as a POST form when every pair is name=value, otherwise appended to the URL.
            ArrayList<BasicNameValuePair> params = formatParams(searchString);
            if(params == null){
                httpPost = new HttpPost(Preferences.urlApi(MyApp.getMyContext())+searchString);
            }else{
                httpPost = new HttpPost(Preferences.urlApi(MyApp.getMyContext()));
            	httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            }
			httpPost.setHeader("Date", timestamp);
			httpPost.addHeader("Accept-Encoding", "gzip, text/xml");
            HttpResponse httpResponse = httpClient.execute(httpPost);
            Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
            // The gzip path joins lines without line breaks and decodes with the default charset.
            // The other path keeps line breaks and decodes UTF-8.
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            	InputStream instream = httpResponse.getEntity().getContent();
                GZIPInputStream zipReader =  new GZIPInputStream(instream);
                InputStreamReader streamReader = new InputStreamReader(zipReader);
                BufferedReader bufferedReader = new BufferedReader(streamReader);
                StringBuilder sb = new StringBuilder();
                String tmp = bufferedReader.readLine();
                while(tmp != null){
                	sb.append(tmp);
                	tmp = bufferedReader.readLine();
                }
                XML = sb.toString();
            }else{
                XML = EntityUtils.toString(httpResponse.getEntity(),"utf-8");
            }
			error_message = 0;
        } catch(UnsupportedEncodingException e) {
        	Log.e(XMLRetriever.class.getSimpleName(), "UnsupportedEncodingException");
        	// Failures return an error XML document instead of throwing, so parsers see
        	// status="error". Only the plain IOException branch sets a toast message.
        	XML = "<results status=\"error\"><msg>Can't connect to server</msg></results>";
        } catch(MalformedURLException e) {
        	Log.e(XMLRetriever.class.getSimpleName(), "MalformedURLException");
        	XML = "<results status=\"error\"><msg>Can't connect to server</msg></results>";
        } catch(IOException e) {
        	Log.e(XMLRetriever.class.getSimpleName(), "IOException");
        	error_message = R.string.toast_io_error;
        	XML = "<results status=\"error\"><msg>Can't connect to server</msg></results>";
        }
        // An HTML reply is treated as a server error, but the text is still returned.
        if(XML != null && XML.endsWith("</html>")){
			error_message = R.string.toast_db_error;
		}
		return XML;
	}

    /**
     * splits query string into POST parameters
     * @return null if any parameter has no name or value
     */
    private static ArrayList<BasicNameValuePair> formatParams(String searchString) {
        // Example: "?user=a&key=b&akce=10" gives three pairs with decoded values. A pair like
        // "a=b=c", or an empty value, returns null.
        if(searchString.startsWith("?"))
            searchString = searchString.substring(1);
        String search[] = searchString.split("&");
        if(search.length != 0){
            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            for(String item : search){
                String items[] = item.split("=");
                if(items.length == 2 && items[0].length() != 0 && items[1].length() != 0)
                    params.add(new BasicNameValuePair(items[0], BaseParser.decodeString(items[1])));
                else
                    return null;
            }
            return params;
        }else
            return null;
    }

    /**
	 * check if there is an error in class level
	 * is usually called after getXML()
	 * 
	 * @return true if error present
	 */
	public synchronized static boolean isError(){
		return error_message != 0;
	}

	/**
	 * reset error to zero 
	 */
	public synchronized static void resetError(){
		error_message = 0;
	}

	/**
	 * show error toast message
	 * call after getXML() method
	 */
	public static void showErrorMessage() {
		// Toast needs a thread with a Looper, normally the UI thread.
		if(error_message != 0)
			Toast.makeText(MyApp.getMyContext(), error_message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * @param picString
	 * @param detail
	 * @return Drawable loaded from picString or null if there is an error or if we are not supposed to show images
	 */
	public static Drawable getPicture(String picString, boolean detail) {
		Drawable drawable = null;
		// Images are downloaded only if the preference allows it or detail is requested.
		if(Preferences.searchImg(MyApp.getMyContext()) || detail){
			try {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				HttpGet request = new HttpGet(picString);
				HttpResponse response = httpClient.execute(request);
				drawable = Drawable.createFromStream(response.getEntity().getContent(), "src");
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return drawable;
	}
}
