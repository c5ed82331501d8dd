/*
 * Defines the logging calls as no-ops: each method ignores its arguments and getLogs returns null.
 * FrmAnalyzeLogger overrides all seven to keep lines in memory. The class is Serializable with a
 * fixed serialVersionUID.
 */
package kd.fi.frm.common.model;

import java.io.Serializable;

import kd.bos.algo.DataSet;

public class FrmLogger implements Serializable
{

    private static final long serialVersionUID = -963156116145660142L;

    public void log(String msg)
    {

    }


    public void logWithSerialize(String key, Object value)
    {

    }

    public void logDataSet(String desc, DataSet originalDs)
    {

    }

    public void begin(String event)
    {

    }


    public void end(String event)
    {

    }

    public void setParentThread(String parentThreadName)
    {

    }

    public String getLogs()
    {
        return null;
    }
}
