/*
 * Holds nothing; its constructor takes a Context and ignores it.
 */
package app.meeting;

import android.content.Context;

public class AppContextHolder
{
    public AppContextHolder(Context ctx)
    {
    }
}
