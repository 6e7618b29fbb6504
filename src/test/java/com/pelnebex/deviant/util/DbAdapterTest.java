package com.pelnebex.deviant.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.database.Cursor;

import com.pelnebex.deviant.AppTestCase;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class DbAdapterTest extends AppTestCase {

	private DbAdapter db;

	@Before
	public void open() {
		db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	private static final String TREE = "[{\"name\":\"A\",\"path\":\"a\",\"subcategories\":["
			+ "{\"name\":\"B\",\"path\":\"b\",\"subcategories\":[{\"name\":\"C\",\"path\":\"c\",\"subcategories\":[]}]}]},"
			+ "{\"name\":\"D\",\"path\":\"d\",\"subcategories\":[]}]";

	@Test
	public void parseNumbersDepthFirstAndKeepsFavourites() throws Exception {
		DbAdapter.parseJSONcategories(TREE, DbAdapter.mDb);
		db.setFavCategoryStatus(2, 1);

		try {
			DbAdapter.parseJSONcategories(TREE.replace("\"path\":\"d\",", ""), DbAdapter.mDb);
			fail();
		} catch (JSONException e) {
			assertEquals(4, DbAdapter.checkCategoriesCount(DbAdapter.mDb));
			assertEquals(1, db.getFavCategoryStatus(2));
		}

		DbAdapter.parseJSONcategories(TREE.replace("\"C\"", "\"C2\""), DbAdapter.mDb);

		Cursor c = DbAdapter.mDb.rawQuery("select original_id, root_id, title, completepath, fav from categories order by original_id", null);
		StringBuilder rows = new StringBuilder();
		while (c.moveToNext()) {
			rows.append(c.getInt(0)).append(',').append(c.getInt(1)).append(',').append(c.getString(2)).append(',')
					.append(c.getString(3)).append(',').append(c.getInt(4)).append(';');
		}
		c.close();
		assertEquals("1,0,A,a,0;2,1,B,a/b,1;3,2,C2,a/b/c,0;4,0,D,d,0;", rows.toString());
		assertEquals("a/b/c", db.getCategoryCompletePath(3));
	}

	@Test
	public void noCacheReadsNone() {
		assertEquals("none", db.getLatestCacheItemDate("_nothing"));
	}
}
