/*
 * Helpers around CAT monitoring. They keep a per-thread slot for a TransactionExt, complete
 * transactions while optionally logging message tree ids at debug level, check whether monitoring
 * is present and enabled, and run a callback inside a CAT transaction. The thread slot is filled
 * and emptied only by callers, so each set needs a matching clear on the same thread.
 */
package cn.com.belrezo.ext.autoconfigure.core.utils;

import cn.com.duiba.catmonitor.CatInstance;

import com.dianping.cat.Cat;
import com.dianping.cat.message.Transaction;
import com.dianping.cat.message.spi.MessageTree;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CatUtils {

  private static final Logger logger = LoggerFactory.getLogger(CatUtils.class);

  /**
   * Values stay attached to pooled threads until clearCurrentTransaction is called.
   */
  private static final ThreadLocal<TransactionExt> CONTEXT = new ThreadLocal<>();

  public interface Callback<R> {

    R invoke() throws Throwable;

  }

  private CatUtils() {
  }


  public static void setCurrentTransaction(TransactionExt transaction) {
    CONTEXT.set(transaction);
  }

  public static TransactionExt getCurrentTransaction() {
    return CONTEXT.get();
  }


  public static void clearCurrentTransaction() {
    CONTEXT.remove();
  }

  public static void completeTransaction(Transaction transaction) {
    if (logger.isDebugEnabled()) {
      // Runs only at debug level; a message id is created if the tree has none, so the logged mid
      // is never null.
      MessageTree tree = Cat.getManager().getThreadLocalMessageTree();
      String messageId = tree.getMessageId();
      if (messageId == null) {
        messageId = Cat.createMessageId();
        tree.setMessageId(messageId);
      }
      CatUtils.printTransactionLog(transaction, tree);
    }
    transaction.complete();
  }

  private static void printTransactionLog(Transaction t, MessageTree tree) {
    if (logger.isDebugEnabled()) {
      logger.debug("mid:{},Cat_type:{},name:{},pid:{},rid:{},thread:{},created:{}",
          tree.getMessageId(),
          t.getType(), t.getName(), tree.getParentMessageId(),
          tree.getRootMessageId(), tree.getThreadName(), t.getTimestamp());
    }
  }

  public static boolean isCatEnabled() {
    try {
      // Returns false when the monitoring class is not on the classpath instead of failing on the
      // CatInstance reference.
      Class.forName("cn.com.duiba.catmonitor.CatInstance");
    } catch (ClassNotFoundException e) {
      return false;
    }
    return CatInstance.isEnable();
  }

  public static <T> T executeInCatTransaction(CatUtils.Callback<T> callback,
      String type, String name) throws Throwable {
    if (!isCatEnabled()) {
      // Disabled monitoring runs the callback directly, with no transaction and exceptions passed
      // through unchanged.
      return callback.invoke();
    }
    Transaction transaction = Cat.newTransaction(type, name);
    try {
      T result = callback.invoke();
      // "0" marks the transaction as successful.
      transaction.setStatus("0");
      return result;
    } catch (Throwable e) {
      transaction.setStatus(e);
      // The failure is recorded on the transaction and rethrown; finally completes the transaction
      // on both paths.
      throw e;
    } finally {
      transaction.complete();
    }
  }

  /**
   * Pairs a CAT transaction with a name so both can be stored in the thread slot.
   */
  public static class TransactionExt {

    private Transaction transaction;
    private String transactionName;

    public Transaction getTransaction() {
      return transaction;
    }

    public void setTransaction(Transaction transaction) {
      this.transaction = transaction;
    }

    public String getTransactionName() {
      return transactionName;
    }

    public void setTransactionName(String transactionName) {
      this.transactionName = transactionName;
    }
  }

}
