package com.sonyericsson.zsystem.jni;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * Posted to the UI thread by setWindowFormat and setWindowLayout. Runs the runner's OnUIRun and
 * then signals the condition under the lock, which releases the thread that posted it.
 */
public class ZJavaActivityUIRunnable implements Runnable
{
    public interface ZJavaActivityUIRunner
    {
        void OnUIRun();
    }

    private ZJavaActivityUIRunner mRunner;
    private Lock mLock;
    private Condition mCondition;

    public ZJavaActivityUIRunnable(ZJavaActivityUIRunner runner, Lock lock, Condition condition)
    {
        mRunner = runner;
        mLock = lock;
        mCondition = condition;
    }

    public void run()
    {
        try
        {
            mRunner.OnUIRun();
        }
        finally
        {
            mLock.lock();
            try
            {
                mCondition.signal();
            }
            finally
            {
                mLock.unlock();
            }
        }
    }
}
