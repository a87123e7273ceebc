/*
 * Runs file join and split jobs in an Android foreground service, one job per _id, each on its own
 * MainThread. onStartCommand loads the job's record, resets unfinished pieces and starts the
 * thread. The thread starts one worker per pending piece, at most MaxTasks at a time. A join
 * worker downloads its piece into one shared output file; a split worker uploads a slice of the
 * input file to a drive folder. Workers add to per-piece and job-wide readsize counters that bound
 * clients poll, and Term interrupts a job. At the end statuses are saved in one transaction, a
 * notification may be posted, and the service stops once no job is left in threads.
 */
package com.drasato.fileJoin_and_Split;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.drasato.driveapi.AbstructDriveAccess;
import com.drasato.fileJoin_and_Split.Structures.BaseInfo;
import com.drasato.fileJoin_and_Split.Structures.JoinInfo;
import com.drasato.fileJoin_and_Split.Structures.SplitInfo;
import com.drasato.http.GtHttp;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class Service_Process extends Service {
    /**
     * Running jobs keyed by _id; synchronized because job threads remove themselves in
     * leaveService while the service methods read and add entries.
     */
    private final Map<Long, MainThread> threads = Collections.synchronizedMap(new HashMap<Long, MainThread>());
    private final DBAccess dba = App.getDBAccess();
    private IBinder binder = new ServiceBinder();

    /**
     * Values of the IKEY_TYPE extra; onStartCommand treats any other value, including the
     * missing-extra default -1, as a split.
     */
    public static final int TYPE_JOIN=0;
    public static final int TYPE_SPLIT=1;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // Foreground status with a blank notification under id 1; finished jobs post their own
        // under intId().
        startForeground(1,new NotificationCompat.Builder(getApplicationContext()).build());
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {//コンストラクタの代わり
        // A null intent carries no job, so nothing is started.
        if(intent!=null){
            long _id = intent.getLongExtra(getString(R.string.IKEY_ID), -1);
            int type=intent.getIntExtra(getString(R.string.IKEY_TYPE),-1);
            boolean isRetry=intent.getBooleanExtra(getString(R.string.IKEY_RETRY),false);

            BaseInfo bi;
            if(type==Service_Process.TYPE_JOIN){
                bi=new JoinInfo(_id, true);
            }else{
                bi=new SplitInfo(_id, true);
            }

            // The thread is built before the fields below are reset, but it reads them only after
            // start().
            MainThread th= new MainThread(bi, isRetry);
            if(bi.timeTo==0){
                bi.timeFrom=System.currentTimeMillis();
            }else{
                // Keeps earlier elapsed time: timeFrom 1000 and timeTo 6000 from a stopped run,
                // restarted at 20000, give timeFrom 15000, so the final timeTo minus timeFrom
                // includes the earlier 5000 ms.
                bi.timeFrom=System.currentTimeMillis()-(bi.timeTo-bi.timeFrom);
                bi.timeTo=0;
            }
            bi.status=0;
            // Pieces already at 100 keep their status, and their sizes preload the job's readsize
            // so progress resumes from there; every other piece goes back to 0 so the thread runs
            // it again.
            for (BaseInfo.DetailInfo d:bi.details) {
                if(d.status!=100){
                    d.status=0;
                }else{
                    th.readsize += d.size;
                }
            }
            // Replaces any entry for the same _id.
            threads.put(_id,th);
            th.start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Blocks the caller until the job thread has interrupted and awaited its workers and saved the
     * final statuses; returns false when no thread is registered for _id.
     */
    public boolean Term(long _id){
        MainThread th= threads.get(_id);
        if(th!=null){
            th.interrupt();
            try {
                th.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Changes only the in-memory record, after the job thread has already saved it.
            for (BaseInfo.DetailInfo d:th.m_baseinfo.details){
                if (d.status==0) d.status=250;
            }
            return true;
        }
        return false;
    }

    /**
     * Returns the live record the job thread updates, or null once the job has left threads.
     */
    public BaseInfo getBaseInfo(long _id){
        MainThread th= threads.get(_id);
        if(th!=null){
            return th.m_baseinfo;
        }
        return null;
    }

    /**
     * The byte count includes pieces finished in an earlier run; the callback is skipped when no
     * thread exists for _id.
     */
    public void getProcessdSize(long _id,getReadsize_Callback callback ){
        MainThread th= threads.get(_id);
        if(th!=null){
            callback.status(th.readsize,th.m_baseinfo.status);
        }
    }

    /**
     * no is the piece index; the callback runs only while that piece's worker is registered, since
     * a worker removes itself in AfterExecute.
     */
    public void getReadsize_Detail(long _id,int no,getReadsize_Callback callback){
        MainThread th= threads.get(_id);
        if(th!=null){
            MainThread.DetailThread dt= th.details.get(no);
            if(dt!=null) {
                callback.status(dt.readsize, dt.d.status);
            }
        }
    }

    /**
     * Local binder through which clients in the same process reach this service instance.
     */
    public class ServiceBinder extends Binder {
        Service_Process getService(){
            return Service_Process.this;
        }
    }

    private class MainThread extends Thread {
        public final BaseInfo m_baseinfo;
        /**
         * Job-wide byte count; workers add to it while holding the MainThread lock.
         */
        private long readsize =0;
        private final boolean isRetry;
        /**
         * Workers currently running, keyed by piece index; its size is what the throttling and
         * wait loops poll.
         */
        private final Map<Integer,DetailThread> details=Collections.synchronizedMap(new HashMap<Integer, DetailThread>());

        public MainThread(BaseInfo baseinfo, boolean isRetry) {
            this.m_baseinfo=baseinfo;
            this.isRetry=isRetry;
        }

        @Override
        public void run() {
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(m_baseinfo.intId());
            // The notification from an earlier run of this job is cleared first. 1 is the value
            // while the job runs; setErr turns it into 2 once a piece fails, which decides the
            // final status below.
            m_baseinfo.status=1;

            // Marks the pieces this run started, so their final status is saved even when it is
            // 100.
            boolean[] isRun=new boolean[m_baseinfo.details.length];
            boolean isTerm=false;

            // On a join that is not a retry, an existing output file either aborts the job, when
            // overwriting is off, or is deleted so the pieces write into a new file.
            if(m_baseinfo instanceof JoinInfo && !isRetry){//既に出力ファイルがあったら
                File f=new File(((JoinInfo)m_baseinfo).outfile.id);
                if (f.exists()) if(!m_baseinfo.isOverWrite){
                    // Every piece is marked 200 with a message naming the output file, and all of
                    // it is saved in one transaction before the job leaves.
                    m_baseinfo.timeTo=System.currentTimeMillis();
                    dba.db.beginTransaction();
                    try{
                        m_baseinfo.status=200;
                        m_baseinfo.updateStatus();
                        for(int no=0;no<m_baseinfo.details.length;no++){
                            BaseInfo.DetailInfo d= m_baseinfo.details[no];
                            d.status=200;
                            d.errMsg=getString(R.string.err_noJoinInputFile,f.getName());
                            m_baseinfo.updateStatusDetail(no);
                        }
                        dba.db.setTransactionSuccessful();
                    }finally{
                        dba.db.endTransaction();
                    }
                    leaveService();
                    return;
                }else{
                    f.delete();
                }
            }

            // Only pieces at status 0 get a worker; the worker's constructor registers and starts
            // itself.
            detailLoop:
            for(int i=0;i<m_baseinfo.details.length;i++){
                isRun[i]=false;
                if(m_baseinfo.details[i].status==0){
                    isRun[i]=true;

                    if(m_baseinfo instanceof JoinInfo)
                        new DetailThread_Join(i);
                    else
                        new DetailThread_Split(i);

                    // sleep(0) throws at once if this thread has been interrupted, which is how
                    // Term's interrupt is noticed here without blocking.
                    try {
                        Thread.sleep(0);
                    } catch (InterruptedException e) {
                        isTerm=true;
                        break detailLoop;
                    }
                    // Busy-waits while MaxTasks workers run; with MaxTasks 3 and six pending
                    // pieces, the fourth starts only after one of the first three removes itself.
                    while(details.size()>= m_baseinfo.MaxTasks){
                        try {
                            Thread.sleep(0);
                        } catch (InterruptedException e) {
                            isTerm=true;
                            break detailLoop;
                        }
                    }
                }
            }

            // After all workers have been started, waits until each has removed itself.
            if(!isTerm) while(details.size()>0){
                try {
                    Thread.sleep(0);
                } catch (InterruptedException e) {
                    isTerm=true;
                    break;
                }
            }
            // On termination every running worker is interrupted; iterating the values of a
            // synchronized map needs the map's lock.
            if(isTerm){
                synchronized (details){
                    for (DetailThread m:details.values()) {
                        m.interrupt();
                    }
                }
                // Pieces that never got a worker are marked 250.
                for (BaseInfo.DetailInfo m:m_baseinfo.details) {
                    if(m.status==0) m.status=250;
                }
                // Waits for every worker to finish its cleanup; an interrupt here is only printed,
                // so the wait goes on.
                while(details.size()>0){
                    try {
                        Thread.sleep(0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            m_baseinfo.timeTo=System.currentTimeMillis();

            dba.db.beginTransaction();
            try{
                // Final job status: 250 if interrupted, 100 if no piece failed (still 1), 200 if
                // setErr moved it to 2.
                if(isTerm){
                    m_baseinfo.status=250;
                }else if(m_baseinfo.status==1){
                    m_baseinfo.status=100;
                }else if(m_baseinfo.status==2){
                    m_baseinfo.status=200;
                }
                m_baseinfo.updateStatus();
                for(int no=0;no<m_baseinfo.details.length;no++){
                    BaseInfo.DetailInfo d= m_baseinfo.details[no];
                    // Pieces completed in an earlier run and not started now are left as stored.
                    if(isRun[no] || d.status!=100){
                        m_baseinfo.updateStatusDetail(no);
                    }
                }
                dba.db.setTransactionSuccessful();
            }finally{
                dba.db.endTransaction();
                // Inside finally, so the notification is posted even if the database write throws;
                // any status other than 100, including 250, gets the error message.
                if(m_baseinfo.isNotify){
                    int type=m_baseinfo instanceof JoinInfo?Service_Process.TYPE_JOIN:Service_Process.TYPE_SPLIT;
                    int msg=type== Service_Process.TYPE_JOIN?(m_baseinfo.status==100?R.string.msg_joinend:R.string.err_join):(m_baseinfo.status==100?R.string.msg_splitend:R.string.err_split);
                    // Tapping the notification opens Activity_Main with the job's id and type.
                    Intent i=new Intent(getApplicationContext(),Activity_Main.class)
                            .putExtra(getString(R.string.IKEY_ID), m_baseinfo._id)
                            .putExtra(getString(R.string.IKEY_TYPE),type);
                    Notification n=Common.generateNotification(getApplicationContext(),m_baseinfo.intId()
                            ,type== Service_Process.TYPE_JOIN?R.drawable.notify_join:R.drawable.notify_split
                            ,getString(msg,m_baseinfo.getTitle(false)), Notification.FLAG_AUTO_CANCEL,i);
                    ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).notify(m_baseinfo.intId(),n);
                }
            }
            leaveService();
        }

        /**
         * Drops this job from threads and stops the service once the last job thread has ended; a
         * newer thread started with the same _id keeps its entry.
         */
        private void leaveService(){
            synchronized (threads){ threads.remove(m_baseinfo._id, this); if(threads.size()==0) stopSelf(); }
        }

        /**
         * Worker for one piece; the constructor runs on the job thread and puts itself into
         * details before start(), so the count already includes it before it can finish.
         */
        private abstract class DetailThread extends Thread{
            protected int no;
            public long readsize=0;
            public final BaseInfo.DetailInfo d;

            public DetailThread(int no) {
                this.no=no;
                this.d= m_baseinfo.details[no];
                d.status=1;
                d.errMsg=null;
                details.put(no,this);
                start();
            }

            /**
             * Must run last in every worker, on success or failure, or the job thread's wait loops
             * never end.
             */
            protected void AfterExecute(){
                details.remove(no);
            }
            /**
             * Records a piece failure and flags the job; 2 is set only from 1.
             */
            protected void setErr(String Msg){
                d.status=200;
                d.errMsg=Msg;
                if(m_baseinfo.status==1) m_baseinfo.status=2;
            }

        }

        private class DetailThread_Split extends DetailThread{
            private final boolean isCreateConfigFile=true;
            private InputStream in;

            public DetailThread_Split(int no) {
                super(no);
            }

            @Override
            public void run() {
                AbstructDriveAccess drv=null;
                try {
                    DriveItem item=App.getItemFromID(m_baseinfo.driveItemID);
                    drv = item.getDrv(Service_Process.this);
                    drv.startSession(Service_Process.this);
                    drv.Auth(item.getKey());

                    // Piece 0 carries the JSON from FJS_File, with d.size set to its encoded
                    // length; other pieces read the input file from offset d.start.
                    if(no==0){
                        FJS_File cf=new FJS_File((SplitInfo) m_baseinfo);
                        byte[] data = cf.toJsonOutput();
                        in=new ByteArrayInputStream(data);
                        d.size=data.length;
                    }else{
                        in = new FileInputStream(((SplitInfo) m_baseinfo).infile.id);
                        in.skip(d.start);
                    }

                    AbstructDriveAccess.fileinfo f = new AbstructDriveAccess.fileinfo(AbstructDriveAccess.fileinfo.TYPE_FILE,((SplitInfo.SplitDetail)d).name,"", ((SplitInfo) m_baseinfo).outfolder.id);
                    // One 64 KiB buffer reused by every onSetdata call.
                    final GtHttp.ISetCallback.setInfo si=new GtHttp.ISetCallback.setInfo(65536);

                    readsize =0;

                    if(drv.setFile(f, d.size, new GtHttp.ISetCallback() {
                        @Override
                        public GtHttp.ISetCallback.setInfo onSetdata() throws Exception {
                            // Feeds the upload chunk by chunk until d.size bytes are sent;
                            // returning null ends the data.
                            if(readsize <d.size){
                                int size;

                                // With d.size 150000 the chunks are 65536, 65536, then 150000 -
                                // 131072 = 18928.
                                size=(int)(readsize +65536>d.size?d.size - readsize :65536);
                                // Fewer bytes left than this chunk needs means the input is
                                // shorter than when the split was set; the piece fails.
                                if(in.available()<size){
                                    throw new EOFException(getString(R.string.err_splitInputShort,((SplitInfo) m_baseinfo).infile.name));
                                }
                                // read may return fewer bytes than asked; only the count actually
                                // read is added to the counters.
                                si.size= in.read(si.data,0,size);
                                // Throws InterruptedException out of onSetdata once the worker has
                                // been interrupted.
                                Thread.sleep(0);

                                if(si.size>0){
                                    readsize +=si.size;
                                    // The job-wide counter is shared by all workers, so it is
                                    // updated under the MainThread lock.
                                    synchronized (MainThread.this){ MainThread.this.readsize +=si.size; }
                                    return si;
                                }else{
                                    return null;
                                }
                            }
                            return null;
                        }

                        // Returning false, after recording the error, refuses the upload unless
                        // the job allows overwriting.
                        @Override
                        public boolean onDuplicate() {
                            boolean rc=true;
                            if(!(MainThread.this.m_baseinfo.isOverWrite)){
                                setErr(getString(R.string.err_split_duplicate,((SplitInfo.SplitDetail)d).name));

                                rc=false;
                            }
                            return rc;
                        }
                    })==null){
                        // A null result with no recorded error counts as 250; after setErr the 200
                        // stays.
                        if(d.errMsg==null) d.status=250;
                    }else{
                        d.status=100;
                    }
                }catch (FileNotFoundException e){
                    // A missing input file gets its own message naming the input.
                    setErr(getString(R.string.err_noSplitInputFile,((SplitInfo) m_baseinfo).infile.name));
                }catch (IOException e){
                    setErr(e.getMessage());
                } catch (GtHttp.gtException e) {
                    setErr(e.getMessage());
                } finally {
                    // Ends the session, closes the stream and unregisters the worker whatever
                    // happened.
                    if(drv!=null) drv.endSession();
                    if(in!=null) try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    AfterExecute();
                }
            }
        }//end part of SplitDetailThread

        /**
         * Downloads one piece into its own region of the shared output file.
         */
        private class DetailThread_Join extends DetailThread{
            public DetailThread_Join(int no) {
                super(no);
            }

            @Override
            public void run() {
                RandomAccessFile out=null;
                AbstructDriveAccess drv=null;
                try {
                    try {
                        // Each worker opens its own handle and seeks to d.start, so concurrent
                        // pieces write separate ranges of the same file.
                        out = new RandomAccessFile(((JoinInfo)m_baseinfo).outfile.id, "rw");
                        out.seek(d.start);

                        final RandomAccessFile out2=out;
                        DriveItem item=App.getItemFromID(m_baseinfo.driveItemID);
                        drv= item.getDrv(Service_Process.this);
                        drv.startSession(Service_Process.this);
                        drv.Auth(item.getKey());

                        // true marks the piece 100; false with no recorded error marks it 250.
                        if(drv.getFile(((JoinInfo.JoinDetail)d).fi, new GtHttp.IGetCallback() {
                            @Override
                            public void onGetdata(byte[] data, long size, long totalsize) throws Exception {
                                // sleep(0) before and after the write throws once the worker is
                                // interrupted.
                                sleep(0);
                                out2.write(data,0,(int)size);
                                sleep(0);
                                readsize +=size;
                                synchronized (MainThread.this){ MainThread.this.readsize +=size; }
                            }
                        })){
                            d.status=100;
                        }else if(d.errMsg==null){
                            d.status=250;
                        }
                    }catch (FileNotFoundException e){
                        setErr(e.getMessage());
                    }catch (IOException e){
                        setErr(e.getMessage());
                    } catch (GtHttp.gtException e) {
                        setErr(e.getMessage());
                    }
                } finally {
                    // Same cleanup order as the split worker: session, file, then AfterExecute.
                    if(drv!=null) drv.endSession();
                    try {
                        if(out!=null) out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    AfterExecute();
                }
            }
        }//end part of JoinDetailThread
    }//end part of MainThread

    /**
     * Receives a byte count and status code for a job or a single piece.
     */
    public interface getReadsize_Callback{
        public void status(long readsize, int status);
    }

}
