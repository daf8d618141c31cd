/*
 * Carries one text command, the reply lines gathered for it and an optional binary payload,
 * guarded by a one-permit fair semaphore that callers take and release around exclusive use.
 */
package RenlaTra;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Semaphore;

public class CmdStruct
{
  public CmdStruct() {
    init("");
  }
  public CmdStruct(String strParam) {
    init(strParam);
  }
  public CmdStruct(String strParam, String responseParam) {
    init(strParam);
    response.add(responseParam);
  }

  private void init(String strParam) {
    command = strParam;
    response = new ArrayList<String>();
    bArray = null;
    action =  -1;
  }
  
  public void addReplyStr(String replyStr) {
    // put blocks while a bounded queue is full; if interrupted, the trace is printed and this
    // reply is stored nowhere.
    if (liveResponseStrs!=null)
      try {liveResponseStrs.put(replyStr);} catch (InterruptedException e) {e.printStackTrace();}
    else
      response.add(replyStr);
  }
  
  
  // fair lock guarding exclusive use of this command struct
  private final Semaphore cmdStrucLock = new Semaphore(1,true);
  //the command
  //the response

  public String command;
  public List<String> response;
  
  public CmdStructResponseCodes internalResponseCode;

  public byte[] bArray;
  public ByteBuffer bBuffer = null;
  
  public BlockingQueue<String> liveResponseStrs = null;  //when set, replies go to this queue instead of the response list
  
  public int action;
  
  public void replaceCommand(String newCmd) { command = newCmd; }
  /**
   * Waiters get the single permit in arrival order and ignore interrupts; each lock needs exactly
   * one unlock, since an extra release adds a second permit.
   */
  public void lockCmdStruc() { cmdStrucLock.acquireUninterruptibly(); }
  public void unlockCmdStruc() { cmdStrucLock.release(); }
}
