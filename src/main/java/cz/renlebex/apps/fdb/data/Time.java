/*
 * Gson builds it through the empty constructor and fills the public fields by name; code uses the
 * two-argument one.
 */
package cz.renlebex.apps.fdb.data;

/**
 * A reminder's lead time: seconds before the programme starts and the text shown for it.
 * Kept inside Notify as Gson JSON in notify.db, so the field names must stay.
 */
public class Time
{
	public int minus;
	public String text;

	public Time()
	{
	}

	public Time(int minus, String text)
	{
		this.minus = minus;
		this.text = text;
	}
}
