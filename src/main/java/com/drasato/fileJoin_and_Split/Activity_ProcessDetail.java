/*
 * Shows the detail screen of one split or join job and lets the user delete, resume, stop or
 * reconfigure it. The job ID and type come from the launching intent. On start the activity binds
 * to Service_Process, and on connection it fills the header views and lists the job's detail
 * entries through LocalAdapter. A status thread refreshes the bottom buttons and status line about
 * once a second on the UI thread, while each visible row runs its own thread polling the service
 * for bytes read. onStop unbinds and stops these threads, and the next connection starts them
 * again.
 */
package com.drasato.fileJoin_and_Split;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.IBinder;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drasato.commonlib.MyAsyncTask;
import com.drasato.fileJoin_and_Split.Structures.BaseInfo;
import com.drasato.fileJoin_and_Split.Structures.JoinInfo;
import com.drasato.fileJoin_and_Split.Structures.SplitInfo;

public class Activity_ProcessDetail extends Activity {
	/**
	 * Lets the anonymous listeners and tasks below pass this activity as a Context without writing
	 * Activity_ProcessDetail.this.
	 */
	private final Activity_ProcessDetail activity = this;

	/**
	 * Set on the UI thread when connected and on the resume task's background thread; volatile
	 * makes the replacement visible to the other threads that read it.
	 */
	private volatile BaseInfo baseinfo = null;
	private long _id;
	private int type;

	private ListView lv;
	/**
	 * Replaced with a new adapter whenever a resume brings a new baseinfo, because each adapter
	 * wraps one info's details array.
	 */
	private volatile LocalAdapter la;
	private LinearLayout frm_ctr;
	/**
	 * Index 0 is the delete or stop button, 1 resume and 2 config, matching the first three
	 * children of frm_controller.
	 */
	private FrameLayout[] frm_btns = new FrameLayout[3];
	private TextView[] tx_btns = new TextView[3];
	private TextView tx_status;

	private ServiceConnection mConn;
	/**
	 * Null until onServiceConnected runs and again after a disconnect; row threads wait for it to
	 * become non-null before polling.
	 */
	private Service_Process service = null;

	/**
	 * Also serves as the monitor that statusUpdater waits on, so interrupting it ends the wait
	 * early.
	 */
	Thread statusThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_processdetail);

		// インテントからＩＤとタイプをとってくる
		Intent intent = getIntent();
		// A missing ID becomes 0. A missing type becomes -1, which the code below handles like a
		// join (anything but TYPE_SPLIT), while the title check treats only TYPE_JOIN as a join.
		_id = intent.getLongExtra(getString(R.string.IKEY_ID), 0L);
		type = intent.getIntExtra(getString(R.string.IKEY_TYPE), -1);

		lv = (ListView) this.findViewById(R.id.lv_detail);
		tx_status = (TextView) this.findViewById(R.id.tx_status);

		frm_ctr = (LinearLayout) this.findViewById(R.id.frm_controller);
		// Requires frm_controller to have at least three FrameLayout children, each with a
		// TextView as its first child, or the casts and lookups here fail.
		for (int i = 0; i < frm_btns.length; i++) {
			frm_btns[i] = (FrameLayout) frm_ctr.getChildAt(i);
			tx_btns[i] = (TextView) frm_btns[i].getChildAt(0);
		}

		mConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = ((Service_Process.ServiceBinder) binder).getService();
				// The service may not hold this job. Then the info is rebuilt from the ID; a type
				// other than TYPE_SPLIT builds a JoinInfo.
				baseinfo = service.getBaseInfo(_id);

				if (baseinfo == null) {
					// サービス側に情報がないときはＩＤから新しく作る
					baseinfo = (type == Service_Process.TYPE_SPLIT) ? new SplitInfo(_id, true) : new JoinInfo(_id, true);
				}

				// The job title from getTitle(false) is passed as the format argument of the
				// chosen title string.
				setTitle(getString((type == Service_Process.TYPE_JOIN) ? R.string.label_join_detal
						: R.string.label_split_detal, baseinfo.getTitle(false)));

				// タイトルとか設定
				DriveItem drive = App.getItemFromID(baseinfo.driveItemID);

				if (type == Service_Process.TYPE_SPLIT) {
					// 分割しようとしているとき　
					SplitInfo sp = (SplitInfo) baseinfo;

					((TextView) findViewById(R.id.tx_info_in))
							.setText(R.string.label_Info_Infile);
					((TextView) findViewById(R.id.tx_info_out))
							.setText(R.string.label_Info_Outfolder);
					((TextView) findViewById(R.id.tx_info_detail))
							.setText(R.string.label_Detail_Out);

					((ImageView) findViewById(R.id.img_type))
							.setImageResource(R.drawable.type_split);
					((TextView) findViewById(R.id.tx_type))
							.setText(R.string.c_split);

					((TextView) findViewById(R.id.tx_drive_in))
							.setText(sp.infile.id);
					((TextView) findViewById(R.id.tx_filename_in))
							.setText(new StringBuilder(String.format(
									"%d files ", sp.details.length))
									.append(Common.getFileSizeString(sp.infile.size))
									.toString());
					((ImageView) findViewById(R.id.img_drive_out))
							.setImageResource(DriveItem.get_icon(drive.getKeyType()));
					((TextView) findViewById(R.id.tx_drive_out))
							.setText(drive.getName());
					((TextView) findViewById(R.id.tx_filename_out))
							.setText(sp.outfolderName);
				} else {
					// 結合の場合
					JoinInfo ji = (JoinInfo) baseinfo;

					((TextView) findViewById(R.id.tx_info_in))
							.setText(R.string.label_Info_Outfile);
					((TextView) findViewById(R.id.tx_info_out))
							.setText(R.string.label_Info_Infolder);
					((TextView) findViewById(R.id.tx_info_detail))
							.setText(R.string.label_Detail_In);

					((ImageView) findViewById(R.id.img_type))
							.setImageResource(R.drawable.type_join);
					((TextView) findViewById(R.id.tx_type))
							.setText(R.string.c_join);

					((TextView) findViewById(R.id.tx_drive_in))
							.setText(ji.outfile.id);
					((TextView) findViewById(R.id.tx_filename_in))
							.setText(new StringBuilder(String.format(
									"%d files ",
									ji.details.length)).append(
									Common.getFileSizeString(ji.outfile.size))
									.toString());
					((ImageView) findViewById(R.id.img_drive_out))
							.setImageResource(DriveItem.get_icon(drive.getKeyType()));
					((TextView) findViewById(R.id.tx_drive_out))
							.setText(drive.getName());
					((TextView) findViewById(R.id.tx_filename_out))
							.setText(ji.infolderName);
				}

				// リストを登録し一定間隔でアップデートするように
				la = new LocalAdapter();
				// The adapter reads the details array of the baseinfo chosen above, so it must be
				// created after baseinfo is set.
				lv.setAdapter(la);

				// A new status thread is started on every connection; the previous one was
				// interrupted and joined in onStop.
				statusThread = new Thread(statusUpdater);
				statusThread.start();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				service = null;
			}
		};

		// 広告よびだし
		App.app.PurchasedCheck(new App.IPurchaseCallback() {
			@Override
			public void callback(int status) {
				// Any status other than 0 shows an ad inside the view with id main.
				if (status != 0) {
					App.app.ShowAd(activity, (ViewGroup) findViewById(R.id.main));
				}
			}
		}, null);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// BIND_AUTO_CREATE creates the service if needed; onServiceConnected then runs on the main
		// thread and does the rest of the setup.
		bindService(new Intent(getApplicationContext(), Service_Process.class), mConn,
				Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Unbinding comes before the threads are stopped. If onStop runs before onServiceConnected,
		// there is no status thread or row yet; onServiceConnected starts them again after onStart.
		unbindService(mConn);
		// Stops every visible row's polling thread; each stopThread joins, so no row thread still
		// runs when onStop returns.
		for (int i = 0; i < lv.getChildCount(); i++)
			((ItemView) lv.getChildAt(i)).stopThread();
		// Null when the service never connected during this activity's life, so there is nothing
		// to stop.
		if (statusThread == null)
			return;
		statusThread.interrupt();
		try {
			// Waits until statusUpdater leaves its loop, so no UpdateButtons call is posted from
			// an old thread after this.
			statusThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	// ステータスに応じてボタン操作を変える
	private void UpdateButtons() {
		// Runs on the UI thread, posted by statusUpdater and called after the resume and stop
		// tasks. Status 100 shows only delete; 200 and 250 show delete, resume and config; any
		// other value shows only stop.
		if (baseinfo == null)
			return;
		// End of the elapsed span: the stored end time for finished or halted jobs, the current
		// time for others.
		long timeto;

		switch (baseinfo.status) {
		case 100:
			frm_btns[0].setVisibility(View.VISIBLE);
			frm_btns[1].setVisibility(View.INVISIBLE);
			frm_btns[2].setVisibility(View.INVISIBLE);

			tx_btns[0].setText(R.string.label_delete);
			tx_btns[0].setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.ic_menu_delete), null, null, null);

			frm_btns[0].setOnClickListener(onClick_delete);

			timeto = baseinfo.timeTo;
			break;
		case 200:
		case 250:
			// 停止とかシステム異常とか
			frm_btns[0].setVisibility(View.VISIBLE);
			frm_btns[1].setVisibility(View.VISIBLE);
			frm_btns[2].setVisibility(View.VISIBLE);

			tx_btns[0].setText(R.string.label_delete);
			tx_btns[1].setText(R.string.label_resume);
			tx_btns[2].setText(R.string.label_config);

			tx_btns[0].setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.ic_menu_delete), null, null, null);
			tx_btns[1].setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.menu_reload), null, null, null);
			tx_btns[2].setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.menu_config), null, null, null);

			frm_btns[0].setOnClickListener(onClick_delete);
			frm_btns[1].setOnClickListener(onClick_resume);
			frm_btns[2].setOnClickListener(onClick_config);

			timeto = baseinfo.timeTo;
			break;
		default:
			// 内部状態がおかしいときもサービスが稼働中の場合を同じにいれて
			// STOP ボタンのみ表示
			frm_btns[0].setVisibility(View.VISIBLE);
			frm_btns[1].setVisibility(View.INVISIBLE);
			frm_btns[2].setVisibility(View.INVISIBLE);

			tx_btns[0].setText(R.string.label_stop);
			tx_btns[0].setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.cancel), null, null, null);

			frm_btns[0].setOnClickListener(onClick_stop);

			// Using the current time makes the shown elapsed time keep growing on every refresh
			// while the job runs.
			timeto = System.currentTimeMillis();
			break;
		}

		tx_status.setTextColor(Common.STATUS.getColor(activity, baseinfo.status));
		// The elapsed milliseconds are cast to int and appended to the status name in the "
		// (%02d:%02d:%02d)" form.
		tx_status.setText(Common.STATUS.getString(activity, baseinfo.status)
				+ Common.laptime2str(
						(int) (timeto - baseinfo.timeFrom),
						" (%02d:%02d:%02d)"));
	}

	// 実行～一時停止に存在する各ボタンでの処理
	private final View.OnClickListener onClick_delete = new View.OnClickListener() {
		// Shows a confirmation first; only the confirming button starts the background delete.
		@Override
		public void onClick(View v) {
			Common.ConfirmMessage(
					activity,
					getString(R.string.confirm_spinfodelete,
							Activity_ProcessDetail.this.baseinfo.getTitle(false)),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new _doProcess().execute();
						}

						class _doProcess extends MyAsyncTask {
							public _doProcess() {
								super(activity);
							}

							@Override
							protected Integer doInBackground(Integer... params) {
								// The status thread is stopped before the rows are deleted, so no
								// more refreshes are posted while the activity is closing.
								statusThread.interrupt();
								try {
									statusThread.join();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								SQLiteDatabase db = App.getDBAccess().db;
								String[] s_id = { Long
										.toString(baseinfo._id) };

								// All four deletes run whatever the job type, inside one
								// transaction, so either all of them commit or none do.
								db.beginTransaction();

								try {
									db.delete("T_SPLIT_DETAIL", "_id=?", s_id);
									db.delete("T_SPLIT", "_id=?", s_id);

									db.delete("T_JOIN_DETAIL", "_id=?", s_id);
									db.delete("T_JOIN", "_id=?", s_id);

									db.setTransactionSuccessful();
								} finally {
									db.endTransaction();
								}
								// ドライブリストのゴミ掃除
								App.getDBAccess().drivelist_DeleteUnuse();

								return 0;
							}

							protected void onPostExecute(Integer result) {
								// Runs on the UI thread after the delete, closing this screen
								// since its job no longer exists.
								activity.finish();
								super.onPostExecute(result);
							}
						}
					});
		}
	};

	private final View.OnClickListener onClick_resume = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Common.ConfirmMessage(
					activity,
					getString(R.string.confirm_resume,
							Activity_ProcessDetail.this.baseinfo.getTitle(false)),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new _doProcess().execute();
						}

						class _doProcess extends MyAsyncTask {
							public _doProcess() {
								super(activity);
							}

							@Override
							protected Integer doInBackground(Integer... params) {
								// サービスに再開を依頼し、新しい情報が取れるまで待つ
								Intent intent = new Intent(activity,
										Service_Process.class);
								// The type is taken from the class of baseinfo, not from the
								// intent's type field.
								intent.putExtra(
										getString(R.string.IKEY_ID),
										baseinfo._id);
								intent.putExtra(
										getString(R.string.IKEY_RETRY), true);
								intent.putExtra(
										getString(R.string.IKEY_TYPE),
										((baseinfo instanceof JoinInfo) ? Service_Process.TYPE_JOIN
												: Service_Process.TYPE_SPLIT));
								// Asks the service to restart this job with the retry flag set.
								startService(intent);

								// Busy-waits with no sleep or limit until the service reports the
								// job. It needs service to be non-null and never ends if the job
								// does not appear. baseinfo keeps the old job until then, so the
								// status thread never sees null.
								BaseInfo bi;
								do {
									bi = service.getBaseInfo(_id);
								} while (bi == null);
								baseinfo = bi;

								return 0;
							}

							protected void onPostExecute(Integer result) {
								// Runs on the UI thread once the new info is in place; the new
								// adapter is needed because the resumed info carries its own
								// details array.
								UpdateButtons();

								la = new LocalAdapter();
								lv.setAdapter(la);

								super.onPostExecute(result);
							}
						}
					});
		}
	};

	private final View.OnClickListener onClick_stop = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Common.ConfirmMessage(
					activity,
					getString(R.string.confirm_stop,
							Activity_ProcessDetail.this.baseinfo.getTitle(false)),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new _doProcess().execute();
						}

						class _doProcess extends MyAsyncTask {
							public _doProcess() {
								super(activity);
							}

							@Override
							protected Integer doInBackground(Integer... params) {
								// サービスによんで終了を発行してもらう
								service.Term(baseinfo._id);

								return 0;
							}

							protected void onPostExecute(Integer result) {
								UpdateButtons();

								// Rebinds the visible rows so each ItemView reads its detail
								// status again and starts or stops its polling thread.
								la.notifyDataSetChanged();

								super.onPostExecute(result);
							}
						}
					});
		}
	};

	private final View.OnClickListener onClick_config = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// BaseInfo.ShowOption receives baseinfo and a Runnable; when that Runnable runs, it
			// starts the task that saves the options.
			BaseInfo.ShowOption(
					activity,
					baseinfo, new Runnable() {
						@Override
						public void run() {
							new _doProcess().execute();
						}

						private class _doProcess extends MyAsyncTask {
							public _doProcess() {
								super(activity);
							}

							@Override
							protected Integer doInBackground(Integer... params) {
								SQLiteDatabase db = App.getDBAccess().db;

								db.beginTransaction();

								try {
									ContentValues cv = new ContentValues();
									// Writes MaxTasks and the overwrite and notify flags as 1 or 0
									// to both job tables by ID in one transaction; the service is
									// not called here.
									cv.put("MaxTask", baseinfo.MaxTasks);
									cv.put("Overwrite", baseinfo.isOverWrite ? 1 : 0);
									cv.put("Notify", baseinfo.isNotify ? 1 : 0);

									String[] ids = { Long.toString(baseinfo._id) };
									db.update("T_SPLIT", cv, "_id=?", ids);
									db.update("T_JOIN", cv, "_id=?", ids);

									db.setTransactionSuccessful();
								} finally {
									db.endTransaction();
								}

								return 0;
							}
						}
					});
		}
	};

	// ////////////////////////////////////////////////////////////////////////
	//
	// ステータス更新のタイマー をつくる
	//

	Runnable statusUpdater = new Runnable() {
		@Override
		public void run() {
			// Each pass posts UpdateButtons to the UI thread, then waits up to 1000 ms. An
			// interrupt during the wait ends the loop; one that arrives earlier leaves the flag
			// set, so the next wait throws at once and the loop still ends.
			while (true) {
				// メインスレッドを更新
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						UpdateButtons();
					}
				});

				// wait needs the monitor of statusThread held, hence the synchronized block.
				synchronized (statusThread) {
					try {
						statusThread.wait(1000);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		}
	};

	// ////////////////////////////////////////////////////////////////////////
	//
	// リストビューのアイテム
	//

	private class ItemView extends LinearLayout {
		private LinearLayout frm_1;
		private FrameLayout frm_2;
		private TextView tx_filename;
		private TextView tx_status;
		private TextView tx_status2;
		private ProgressBar pg_running;
		private TextView tx_error;

		/**
		 * no is the list position, passed to the service as the detail index; readsize holds the
		 * last byte count the service reported.
		 */
		private int no;
		private volatile BaseInfo.DetailInfo d;

		private Thread itemThread = null;
		private long readsize = 0;

		public ItemView() {
			super(activity);

			this.setOrientation(LinearLayout.VERTICAL);

			// リストビューに張り付けるように
			this.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));

			// 自分の内部をつくる
			inflate(activity, R.layout.view_processdetail, this);

			frm_1 = (LinearLayout) findViewById(R.id.frm_1);
			frm_2 = (FrameLayout) findViewById(R.id.frm_2);

			tx_filename = (TextView) findViewById(R.id.tx_filename);
			tx_status = (TextView) findViewById(R.id.tx_status);
			tx_status2 = (TextView) findViewById(R.id.tx_status2);
			pg_running = (ProgressBar) findViewById(R.id.pg_running);
			tx_error = (TextView) findViewById(R.id.tx_error);

			tx_error.setOnClickListener(onClickError);
		}

		@Override
		protected void onDetachedFromWindow() {
			// A row leaving the window stops polling, so detached rows do not keep their threads.
			super.onDetachedFromWindow();

			stopThread();
		}

		/**
		 * Rows are recycled for other positions, so any thread polling the old detail is stopped
		 * before the new one is bound and readsize is reset.
		 */
		public void SetContents(BaseInfo.DetailInfo info, int index) {
			stopThread();

			d = info;
			no = index;
			readsize = 0;

			// The bar works in bytes, the same unit as readsize set by the service callback.
			pg_running.setMax((int) d.size);
			tx_filename.setText(d.getName());

			SetContents();
		}

		private void SetContents() {
			switch (d.status) {
			// Status 1 shows progress; 200 shows the status text and the error button; any other
			// status shows the status text without it.
			case 1:
				frm_1.setVisibility(View.GONE);
				frm_2.setVisibility(View.VISIBLE);
				// For example, readsize 512 of size 2048 gives 25.00 and the text "25.00%
				// (512/2048)".
				double par = ((double) readsize / (double) d.size) * 100.0;

				tx_status2.setText(new StringBuilder(String.format("%.2f", par))
						.append("% (").append(readsize).append("/")
						.append(d.size).append(")").toString());
				pg_running.setProgress((int) readsize);
				break;
			case 200:
				frm_1.setVisibility(View.VISIBLE);
				frm_2.setVisibility(View.GONE);

				tx_error.setVisibility(View.VISIBLE);
				tx_status.setTextColor(Common.STATUS.getColor(activity, d.status));
				tx_status.setText(Common.STATUS.getString(activity, d.status));
				break;
			default:
				frm_1.setVisibility(View.VISIBLE);
				frm_2.setVisibility(View.GONE);

				tx_error.setVisibility(View.GONE);
				tx_status.setTextColor(Common.STATUS.getColor(activity, d.status));
				tx_status.setText(Common.STATUS.getString(activity, d.status));
				break;
			}

			// 実行中かどうか
			if ((d.status == 0) || (d.status == 1)) {
				startThread();
			} else {
				stopThread();
			}

		}

		/**
		 * The thread first yields with sleep(0) until service is set, then every 500 ms asks the
		 * service for this detail's bytes read, stores them through the callback and posts
		 * SetContents. An interrupt during either sleep ends it.
		 */
		private void startThread() {
			if (itemThread == null) {
				itemThread = new Thread(new Runnable() {
					@Override
					public void run() {
						synchronized (itemThread) {
							while (service == null) {
								try {
									Thread.sleep(0);
								} catch (InterruptedException e) {
									return;
								}
							}

							while (true) {
								service.getReadsize_Detail(
										_id,
										no, new Service_Process.getReadsize_Callback() {
											@Override
											public void status(
													long readSize, int state) {
												readsize = readSize;
											}
										});

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										SetContents();
									}
								});

								try {
									Thread.sleep(500);
								} catch (InterruptedException e) {
									return;
								}
							}
						}
					}
				});
				itemThread.start();
			}
		}

		/**
		 * Interrupts and joins, then clears the field so a later startThread can create a new
		 * thread.
		 */
		private void stopThread() {
			if (itemThread != null) {
				itemThread.interrupt();
				try {
					itemThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				itemThread = null;
			}
		}

		/**
		 * Shows the detail's error message in a dialog whose copy button puts the message on the
		 * clipboard.
		 */
		private OnClickListener onClickError = new OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener onClickCopy = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// クリップボードにコピーできるようにする
						ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						cm.setText(d.errMsg);
					}
				};

				new AlertDialog.Builder(activity)
						.setTitle(getString(R.string.label_errorcheck))
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(d.errMsg)
						.setPositiveButton(android.R.string.ok, null)
						.setNegativeButton(android.R.string.copy, onClickCopy)
						.show();
			}
		};

	}

	// ////////////////////////////////////////////////////////////////////////
	//
	// リストビューのアダプタ
	//
	private class LocalAdapter extends ArrayAdapter<BaseInfo.DetailInfo> {
		/**
		 * Backed by the details array of the baseinfo current at construction; the resource id 0
		 * is unused because getView builds ItemView rows itself.
		 */
		public LocalAdapter() {
			super(activity, 0, baseinfo.details);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			BaseInfo.DetailInfo detail = getItem(position);

			// A reused view keeps its ItemView; SetContents below rebinds it and stops any thread
			// it still had.
			if (convertView == null) {
				// ビューがなければつくってやる
				convertView = new ItemView();
			}
			if (detail != null) {
				ItemView v = (ItemView) convertView;
				v.SetContents(detail, position);
			}

			return convertView;
		}
	}
}
