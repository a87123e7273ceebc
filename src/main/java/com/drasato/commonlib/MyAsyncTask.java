/*
 * Shows a transparent, untitled, non-cancellable dialog for the whole task and adds a large
 * spinner only if the task is still running after three seconds. onPreExecute opens the dialog and
 * starts a watcher thread on run(). onPostExecute and onCancelled both go through CloseDialog,
 * which cancels the dialog, interrupts the watcher and waits for it to end.
 */
package com.drasato.commonlib;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;
import android.view.Window;
import android.widget.ProgressBar;

// 重い処理の間ダイアログを出し、3秒後に進行状況を表示します。
public abstract class MyAsyncTask extends AsyncTask<Integer,Integer,Integer>
implements Runnable{
	private final Activity activity;
	private Dialog dialog = null;
	private Thread thread = null;
	public MyAsyncTask(Activity activity)
	{
		this.activity = activity;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		dialog = new Dialog(activity);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.show();
		thread = new Thread(this);
		thread.start();
	}
	@Override
	protected void onPostExecute(Integer result) {
		CloseDialog();
	}
	@Override
	protected void onCancelled() {
		CloseDialog();
	}
	private void CloseDialog()
	{
		if(dialog != null) dialog.cancel();
		if(thread != null) {
			thread.interrupt();
			try
			{
				thread.join();
			}
			catch (InterruptedException ex)
			{}
		}
	}
	@Override
	public void run() {
		long curTime = System.currentTimeMillis();
		try {
			do{
				// Sleeping in 10 ms steps lets an interrupt from CloseDialog end the wait
				// promptly, so a task that finishes in 1 s never shows the spinner.
				Thread.sleep(10);
			}while((System.currentTimeMillis()-curTime)<3000);
			// ダイアログに進行状況を表示します。
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					dialog.setContentView(new ProgressBar(activity,null,android.R.attr.progressBarStyleLarge));
				}
			});
		} catch (InterruptedException e) {
			// 割り込まれたら何もせずに終了します。
			return;
		}
	}
}
