/*
 * Declares one callback through which a caller asks for a numbered page of more data.
 */
package cz.renlebex.apps.fdb.fragments;

public interface EndlessHandler
{
	void loadMoreData(int page);
}
