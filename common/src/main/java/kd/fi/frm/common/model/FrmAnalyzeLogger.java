/*
 * A thread is named by its id plus the count that setParentThread keeps for it, and that name keys
 * the thread's root list in logMap. begin writes a section name into the current list and pushes
 * it onto the thread's stack in curLogNameMap, so later lines go into that section's own list
 * until end pops it. setParentThread writes the child thread's name into the parent's current
 * list. getLogs starts from the lists that no other list names and descends into every section or
 * child name it meets. begin and end must pair up on the same thread, innermost first.
 */
package kd.fi.frm.common.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.frm.common.util.FrmStringUtil;

/**
 * Keeps log lines in memory, grouped per thread and per begin/end section, and renders them as a
 * tab-indented tree from getLogs. Lines are only collected here, not written anywhere. Parent and
 * child threads share one logger, so the methods that touch its maps are synchronized.
 */
public class FrmAnalyzeLogger extends FrmLogger
{

    /**
     * Prefix that marks a list entry as a section whose lines are stored under that entry as a
     * logMap key; when printing, getLogs drops everything up to the first closing brace.
     */
    private static final String SUB_LOG_CONST = "$SubLog";

    private static final String LF = "\n";

    /**
     * Keyed by a thread name or a section name. A key gets a list only when its first line is
     * added, so an empty section has no entry.
     */
    private Map<String, List<String>> logMap = new HashMap<>();

    private Map<String, Long> timeMap = new HashMap<>();

    /**
     * Per thread id, the count of setParentThread calls on that thread, starting at 0 on the first
     * call.
     */
    private Map<String, Integer> subThreadCache = new HashMap<>();

    /**
     * Names that appear inside another list, which getLogs therefore does not print as roots.
     */
    private Set<String> subLogNameSet = new HashSet<>();

    /**
     * Per thread name, the stack of open sections; the bottom entry is the thread name itself.
     */
    private Map<String, Stack<String>> curLogNameMap = new HashMap<>();

    /**
     * Per thread name, how often each event text has been begun, so a repeated event gets a
     * distinct section name.
     */
    private Map<String, Map<String, Integer>> logNameVersionMap = new HashMap<>();

    private boolean printDataSet;

    private String getCurLogName()
    {
        String curThreadVersionedName = getThreadVersionedName(Thread.currentThread().getId() + "");
        return getLogName(curThreadVersionedName);
    }

    private String getLogName(String threadVersionedName)
    {
        Stack<String> logNameStack = curLogNameMap.get(threadVersionedName);

        // With no stored stack the thread's own name is the target. This temporary stack is not
        // saved, so plain log calls never create a stack.
        if (logNameStack == null)
        {
            logNameStack = new Stack<>();
            logNameStack.push(threadVersionedName);
        }

        return logNameStack.peek();
    }

    @Override
    public synchronized void log(String msg)
    {
        getLogLst(getCurLogName()).add(getFullMsg(msg));
    }

    @Override
    public synchronized void begin(String event)
    {
        String curThreadVersionedName = getThreadVersionedName(Thread.currentThread().getId() + "");

        Stack<String> logNameStack = curLogNameMap.get(curThreadVersionedName);
        if (logNameStack == null)
        {
            logNameStack = new Stack<>();
            logNameStack.push(curThreadVersionedName);

            curLogNameMap.put(curThreadVersionedName, logNameStack);
        }

        Map<String, Integer> eventVersions = logNameVersionMap.get(curThreadVersionedName);
        if (eventVersions == null)
        {
            eventVersions = new HashMap<>();
            logNameVersionMap.put(curThreadVersionedName, eventVersions);
        }
        // The first begin of an event gets version 0 and later ones get 1, 2 and so on. Example:
        // thread 12 at count 0 is "Thread: 120", and its first begin of load becomes
        // "$SubLog{Thread: 1200}[invoker] load".
        Integer version = eventVersions.get(event);
        if (version == null)
        {
            version = 0;
        } else
        {
            version++;
        }

        eventVersions.put(event, version);

        String versionedEvent = String.format("%s{%s%s}%s", SUB_LOG_CONST, curThreadVersionedName, version,
                getFullMsg(event));

        timeMap.put(versionedEvent, System.currentTimeMillis());

        // The section name goes into the enclosing list before it is pushed, so its header prints
        // where begin was called.
        getLogLst(getCurLogName()).add(versionedEvent);

        subLogNameSet.add(versionedEvent);

        logNameStack.push(versionedEvent);
    }

    @Override
    public synchronized void end(String event)
    {
        String curThreadVersionedName = getThreadVersionedName(Thread.currentThread().getId() + "");

        Stack<String> logNameStack = curLogNameMap.get(curThreadVersionedName);

        // Needs a matching begin on this thread. The cost line is logged after the pop, so it
        // lands in the enclosing section, not inside the section that just ended.
        String versionedEvent = logNameStack.pop();

        long currentTimeMillis = System.currentTimeMillis();
        Long beginTimeMillis = timeMap.get(versionedEvent);

        String msg = event + ": ";
        if (beginTimeMillis != null)
        {
            // 使用begin记录的开始时间计算执行的时长
            long delta = currentTimeMillis - beginTimeMillis;

            timeMap.remove(versionedEvent);

            msg += "cost " + delta + " ms";
        }
        else
        {
            msg += "no beginTimeMIllis recorded.";
        }
        log(msg);
    }

    private String getFullMsg(String msg)
    {
        String invoker = "";
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Starts at 1 to skip the getStackTrace frame itself. It takes the first frame outside
        // this logger, FrmQueryServiceHelper and ReconciliationParamModel as the caller; if no
        // frame qualifies, the prefix is empty brackets.
        for (int i = 1; i < stackTrace.length; i++)
        {
            StackTraceElement stackTraceElement = stackTrace[i];
            String str = stackTraceElement.toString();
            if (!str.contains(".FrmAnalyzeLogger.") && !str.contains(".FrmQueryServiceHelper.")
                    && !str.contains(".ReconciliationParamModel."))
            {
                invoker = str;
                break;
            }
        }
        return String.format("[%s] %s", invoker, msg);
    }

    private List<String> getLogLst(String logName)
    {
        List<String> logLst = logMap.get(logName);
        if (logLst == null)
        {
            logLst = new ArrayList<>();
            logMap.put(logName, logLst);
        }
        return logLst;
    }


    private String getThreadVersionedName(String threadName)
    {
        Integer version = subThreadCache.get(threadName);
        // The count is appended right after the id. For a thread that never called setParentThread
        // the count is null, which gives e.g. "Thread: 12null" every time, so that thread's lines
        // stay in one list.
        return "Thread: " + threadName + version;
    }

    @Override
    public synchronized void setParentThread(String parentThreadName)
    {

        // Each call moves the thread to a new count, so thread 7 writes to "Thread: 70" after its
        // first call and to "Thread: 71" after its second, each in a separate list.
        String curThreadName = Thread.currentThread().getId() + "";
        Integer version = subThreadCache.get(curThreadName);
        if (version == null)
        {
            version = 0;
        } else
        {
            version++;
        }
        subThreadCache.put(curThreadName, version);

        curThreadName = getThreadVersionedName(Thread.currentThread().getId() + "");
        // The parent name gets the parent's own current count, so it matches the name the parent
        // logs under. The child entry goes into whichever section the parent has open.
        parentThreadName = getThreadVersionedName(parentThreadName);

        String subLogName = curThreadName;
        getLogLst(getLogName(parentThreadName)).add(subLogName);

        subLogNameSet.add(subLogName);
    }

    @Override
    public synchronized String getLogs()
    {
        StringBuilder sb = new StringBuilder();

        Set<Map.Entry<String, List<String>>> entrySet = logMap.entrySet();
        // logMap is a HashMap, so roots come out in no fixed order, while lines inside each list
        // keep their insertion order.
        for (Map.Entry<String, List<String>> entry : entrySet)
        {
            if (subLogNameSet.contains(entry.getKey()))
            {
                // 过滤子线程的日志
                // 子日志在父日志中按照日志提交顺序组装
                continue;
            }
            List<String> logLst = entry.getValue();

            sb.append(getLogs("", logLst));
        }
        return sb.toString();
    }

    private String getLogs(String prefix, List<String> logLst)
    {
        StringBuilder sb = new StringBuilder();

        for (String msg : logLst)
        {
            // A section header prints without its $SubLog{...} prefix, and its lines follow one
            // tab deeper. A section with no lines, or a child thread that logged nothing, prints
            // nothing, not even its header.
            if (msg.startsWith(SUB_LOG_CONST))
            {
                List<String> subLogLst = logMap.get(msg);
                if (subLogLst != null)
                {
                    msg = msg.substring(msg.indexOf("}") + 1);

                    sb.append(prefix).append(msg).append(LF);

                    msg = getLogs(prefix + "\t", subLogLst);

                    sb.append(msg);
                }
            } else if (msg.startsWith("Thread: "))
            {
                List<String> subLogLst = logMap.get(msg);
                if (subLogLst != null)
                {
                    sb.append(prefix).append(msg).append(LF);

                    msg = getLogs(prefix + "\t", subLogLst);

                    sb.append(msg);
                }
            } else
            {
                sb.append(prefix).append(msg).append(LF);
            }
        }

        return sb.toString();
    }

    @Override
    public void logDataSet(String desc, DataSet originalDs)
    {
        log(desc);

        if (!this.printDataSet)
        {
            return;
        }


        // Rows are read from a copy, which the try block closes, not from originalDs. The output
        // is one tab-joined line of the fields, then one tab-separated log line per row, with null
        // values written as null.
        try (DataSet ds = originalDs.copy();)
        {
            Field[] fields = ds.getRowMeta().getFields();
            log(FrmStringUtil.join(fields, "\t"));
            for (Row row : ds)
            {
                log(Stream.of(fields).map(v -> {
                    Object obj = row.get(v.getName());
                    if (obj == null)
                    {
                        return "null";
                    }
                    return obj.toString();
                }).collect(Collectors.joining("\t")));
            }
        }
    }

    @Override
    public void logWithSerialize(String key, Object value)
    {

        // 如果是map，有可能需要做一下复杂对象的处理

        if (value instanceof Map)
        {
            Map mapValue = (Map) value;
            if (!mapValue.isEmpty())
            {
                boolean isComplicateObj = false;
                List keys = new ArrayList(mapValue.keySet());
                // Only the first non-null key decides, because the loop breaks after it. A key
                // outside the listed simple types marks the map as complex.
                for (Object mapKey : keys)
                {
                    if (mapKey == null)
                    {
                        continue;
                    }
                    if ((!(mapKey instanceof String)) && (!(mapKey instanceof Integer))
                            && (!(mapKey instanceof Boolean))
                            && (!(mapKey instanceof Date)) && (!(mapKey instanceof Double))
                            && (!(mapKey instanceof BigDecimal))
                            && (!(mapKey instanceof Long)))
                    {
                        isComplicateObj = true;
                    } else
                    {
                        // 简单类型的键，尝试序列化
                        try
                        {
                            SerializationUtils.toJsonString(mapKey);
                        } catch (Exception e)
                        {
                            isComplicateObj = false;
                        }
                    }

                    break;
                }

                // Complex keys are replaced by index: a map {k -> v} is logged as key.keys holding
                // ["0: " + JSON of k] and as key.values holding {"0": JSON of v}. Both
                // replacements have simple contents, so each recursive call ends in the plain log
                // line below.
                if (isComplicateObj)
                {
                    Set<Map.Entry> entrySet = mapValue.entrySet();
                    List<String> keyInfos = new ArrayList<>(entrySet.size());

                    Map<String, Object> valueInfos = new HashMap<>(entrySet.size());

                    int index = 0;
                    for (Map.Entry entry : entrySet)
                    {
                        keyInfos.add(index + ": " + SerializationUtils.toJsonString(entry.getKey()));
                        valueInfos.put(index + "", SerializationUtils.toJsonString(entry.getValue()));
                        index++;
                    }

                    logWithSerialize(key + ".keys", keyInfos);
                    logWithSerialize(key + ".values", valueInfos);
                    return;
                }
            }
        }

        log(key + ": " + SerializationUtils.toJsonString(value));
    }

    /**
     * False by default, so logDataSet logs only the description unless this is switched on.
     */
    public void setPrintDataSet(boolean printDataSet)
    {
        this.printDataSet = printDataSet;
    }
}
