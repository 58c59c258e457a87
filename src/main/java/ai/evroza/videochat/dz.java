package ai.evroza.videochat;

import android.support.v4.app.Fragment;

/**
 * Every method that takes a fragment returns dz so calls can chain; the int and void methods end a
 * chain.
 */
public abstract class dz {
	public abstract dz a(int containerViewId, Fragment fragment);

	public abstract dz a(int containerViewId, Fragment fragment, String tag);

	public abstract dz a(Fragment fragment);

	public abstract dz a(Fragment fragment, String tag);

	public abstract dz b(int containerViewId, Fragment fragment);

	public abstract dz b(Fragment fragment);

	public abstract int c();

	public abstract dz c(Fragment fragment);

	public abstract int d();

	public abstract dz d(Fragment fragment);

	public abstract dz e(Fragment fragment);

	public abstract void e();

	public abstract dz a(int transit);

	public abstract dz a(int enter, int exit);
}
