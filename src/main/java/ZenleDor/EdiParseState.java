/*
 * Builds an EdiPath from nested XML elements. The caller calls child(tag) on each opening tag and
 * keeps the returned node, then calls finish() on each closing tag and keeps the returned parent.
 * child picks the new node's state from its parent's state and the tag. finish pushes the node's
 * value, element or path into its parent or grandparent before recycling the node. The finished
 * path lands in an ancestor's result field, and UNA delimiters land in interchangeInfo. init must
 * run on the root, with the root itself as root, before any child call.
 */
package ZenleDor;

import java.util.Vector;

// State machine node used while walking EDI XML elements; nodes are recycled through the root's pool.
class EdiParseState {
   /**
    * 0 marks the root or a node whose tag matched no rule, and finish does nothing for state 0.
    */
   private int state = 0;
   private EdiParseState parent = null;
   private EdiParseState root = null;
   private EdiPath pathBuilder = null;
   private EdiElement elementBuilder = null;
   private EdiComposite compositeBuilder = null;
   /**
    * Only the root's pool is used; other nodes reach it through root.
    */
   private Vector pool = null;
   private EdiTags config = null;
   public String name = "";
   public String value = "";
   public EdiPath result = null;
   public EdiDelimiters interchangeInfo = null;

   public void init(EdiParseState root, EdiTags config) {
      this.root = root;
      this.pool = new Vector();
      this.config = config;
   }

   private EdiParseState reset() {
      this.state = 0;
      this.pathBuilder = null;
      this.elementBuilder = null;
      this.compositeBuilder = null;
      this.name = "";
      this.value = "";
      this.result = null;
      this.interchangeInfo = null;
      return this;
   }

   private EdiParseState pollFromPool() {
      // Taking from the end means removal shifts nothing. An empty pool yields null, and child
      // then creates a new node.
      if (this.root.pool.size() > 0) {
         int last = this.root.pool.size() - 1;
         EdiParseState pooled = (EdiParseState)this.root.pool.get(last);
         this.root.pool.removeElementAt(last);
         return pooled;
      } else {
         return null;
      }
   }

   private void returnToPool(EdiParseState node) {
      // reset clears state, builders and strings but leaves parent, root and config in place,
      // which child overwrites anyway.
      this.root.pool.add(node.reset());
   }

   public EdiParseState child(String tagName) {
      EdiParseState child = this.pollFromPool();
      if (child == null) {
         child = new EdiParseState();
      }

      child.name = tagName;
      child.root = this.root;
      child.parent = this;
      child.config = this.config;
      // An example chain: root 0, interchange 1, functional group tag 6, empty tag 7, transaction
      // set tag 11, empty tag 12, data tag 16, empty tag 17, and then any other tag becomes
      // element 20.
      switch(this.state) {
      case 0:
         child.state = 1;
         break;
      case 1:
         if (tagName.equals(this.config.metaTag)) {
            child.state = 2;
            child.pathBuilder = new EdiPath();
         } else if (tagName.equals(this.config.functionalGroupTag)) {
            child.state = 6;
         } else if (tagName.equals(this.config.transactionSetTag)) {
            child.state = 11;
         } else if (tagName.equals(this.config.dataTag)) {
            child.state = 16;
         } else if (this.config.segmentNames().isInterchangeSegment(tagName)) {
            child.state = 28;
            child.pathBuilder = new EdiPath();
            child.pathBuilder.addPart("/Interchange");
         }
         break;
      case 2:
         if (tagName.equals(this.config.nameTag)) {
            child.state = 3;
         } else if (tagName.equals(this.config.unaTag)) {
            child.state = 4;
         } else {
            child.state = 5;
            child.elementBuilder = new EdiElement();
            child.elementBuilder.setName(tagName);
         }
         break;
      // Inside an element, the name tag starts a composite (24), the value tag a plain value (23)
      // and an empty tag a repetition (29). The ignored tag, like an unknown one, leaves state 0.
      case 5:
      case 10:
      case 15:
      case 20:
         if (tagName.equals(this.config.nameTag)) {
            child.state = 24;
         } else if (tagName.equals(this.config.valueTag)) {
            child.state = 23;
         } else if (tagName.equals(this.config.ignoredTag)) {
            ;
         } else if (tagName.equals("")) {
            child.state = 29;
         }
         break;
      case 6:
         if (tagName.length() == 0) {
            child.state = 7;
         }
         break;
      case 7:
         if (tagName.equals(this.config.metaTag)) {
            child.state = 8;
            child.pathBuilder = new EdiPath();
         } else if (tagName.equals(this.config.transactionSetTag)) {
            child.state = 11;
         } else if (this.config.segmentNames().isGroupSegment(tagName)) {
            child.state = 28;
            child.pathBuilder = new EdiPath();
            child.pathBuilder.addPart("/FunctionalGroup");
         }
         break;
      case 8:
         if (tagName.equals(this.config.nameTag)) {
            child.state = 9;
         } else {
            child.state = 10;
            child.elementBuilder = new EdiElement();
            child.elementBuilder.setName(tagName);
         }
         break;
      case 11:
         if (tagName.length() == 0) {
            child.state = 12;
         }
         break;
      case 12:
         if (tagName.equals(this.config.metaTag)) {
            child.state = 13;
            child.pathBuilder = new EdiPath();
         } else if (tagName.equals(this.config.dataTag)) {
            child.state = 16;
         } else if (this.config.segmentNames().isTransactionSegment(tagName)) {
            child.state = 28;
            child.pathBuilder = new EdiPath();
            child.pathBuilder.addPart("/TransactionSet");
         }
         break;
      case 13:
         if (tagName.equals(this.config.nameTag)) {
            child.state = 14;
         } else {
            child.state = 15;
            child.elementBuilder = new EdiElement();
            child.elementBuilder.setName(tagName);
         }
         break;
      case 16:
      case 22:
         if (tagName.length() == 0) {
            child.state = 17;
            child.pathBuilder = new EdiPath();
         }
         break;
      case 17:
      case 28:
         if (tagName.equals(this.config.nameTag)) {
            child.state = 18;
         } else if (tagName.equals(this.config.ignoredTag)) {
            ;
         } else if (tagName.equals(this.config.keyTag)) {
            child.state = 19;
         } else {
            child.state = 20;
            child.elementBuilder = new EdiElement();
            child.elementBuilder.setName(tagName);
         }
         break;
      // State 21 comes from a Loop name in finish. Its children become 22, and those open new data
      // segments (17) under empty tags. Case 21 falls through to break.
      case 21:
         child.state = 22;
      case 23:
      case 24:
      case 27:
      default:
         break;
      // State 25 is set on an element once its composite name finishes, and each following
      // non-ignored child becomes a composite builder.
      case 25:
         if (!tagName.equals(this.config.ignoredTag)) {
            child.compositeBuilder = new EdiComposite();
            child.compositeBuilder.setName(tagName);
            child.state = 26;
         }
         break;
      case 26:
         if (tagName.equals(this.config.valueTag)) {
            child.state = 27;
         }
         break;
      // In a repetition, the name tag gives state 31 and the value tag gives state 30.
      case 29:
         if (tagName.equals(this.config.nameTag)) {
            child.state = 31;
         } else if (tagName.equals(this.config.valueTag)) {
            child.state = 30;
         } else if (tagName.equals(this.config.ignoredTag)) {
            ;
         }
      }

      return child;
   }

   public EdiParseState finish() {
      switch(this.state) {
      case 1:
         if (this.parent.result == null) {
            this.parent.result = this.newInterchangePath();
         }
         break;
      case 2:
      case 8:
      case 13:
      case 17:
         this.parent.result = this.pathBuilder;
         break;
      case 3:
         this.noteSegment("Interchange");
         this.parent.pathBuilder.addPart(this.value);
         break;
      case 4:
         String una = "UNA" + this.value;
         // The value must be at least five characters so that the prefixed string reaches eight
         // before it is parsed into delimiters. Shorter values leave interchangeInfo unset.
         if (una.length() >= 8) {
            EdiDelimiters delimiters = new EdiDelimiters();
            UnaParser.parse(una, delimiters);
            this.parent.interchangeInfo = delimiters;
         }
         break;
      case 5:
      case 10:
      case 15:
      case 20:
      case 25:
         // Two or more values mark the element as repeated before it is appended to the parent's
         // path.
         if (this.elementBuilder.valueCount() > 1) {
            this.elementBuilder.markRepeated();
         }

         this.parent.pathBuilder.addElement(this.elementBuilder);
         break;
      case 7:
         if (this.parent.result == null) {
            this.parent.result = this.newFunctionalGroupPath();
         }
         break;
      case 9:
         this.noteSegment("FunctionalGroup");
         this.parent.pathBuilder.addPart(this.value);
         break;
      case 12:
         if (this.parent.result == null) {
            this.parent.result = this.newTransactionSetPath();
         }
         break;
      case 14:
         this.noteSegment("TransactionSet");
         this.parent.pathBuilder.addPart(this.value);
         break;
      case 18:
         // A Loop name clears the parent's path builder and switches the parent to 21, so its
         // later children open loop content instead of elements.
         if (this.value.equals("Loop")) {
            this.parent.pathBuilder = null;
            this.parent.state = 21;
         } else {
            this.noteSegment("Segment");
         }
         break;
      case 19:
         this.parent.pathBuilder.addPart(this.value);
         break;
      case 23:
         this.parent.elementBuilder.addValue(this.value);
         break;
      case 24:
         this.noteSegment("Composite");
         this.parent.state = 25;
         break;
      case 26:
         this.parent.elementBuilder.addComposite(this.compositeBuilder);
         break;
      case 27:
         this.parent.compositeBuilder.addValue(this.value);
         break;
      case 28:
         // Segment nodes write their path two levels up, skipping their direct parent.
         this.parent.parent.result = this.pathBuilder;
         break;
      case 29:
         this.parent.elementBuilder.endRepetition();
         break;
      case 30:
         this.parent.parent.elementBuilder.addValue(this.value);
         break;
      case 31:
         this.noteSegment("Composite");
         // This marks the owning element, two levels up, as 32, so its finish appends it without
         // the repeated check. Case 31 then falls through to break.
         this.parent.parent.state = 32;
      default:
         break;
      case 32:
         this.parent.pathBuilder.addElement(this.elementBuilder);
      }

      // The node is reset and pooled before the method returns. parent survives reset, so it can
      // still be returned, but the caller must drop its reference to this node.
      this.returnToPool(this);
      return this.parent;
   }

   private void noteSegment(String kind) {
   }

   /**
    * These are the default paths finish uses when no meta element supplied a result.
    */
   private EdiPath newTransactionSetPath() {
      EdiPath path = new EdiPath();
      path.addPart("/TransactionSet");
      return path;
   }

   private EdiPath newFunctionalGroupPath() {
      EdiPath path = new EdiPath();
      path.addPart("/FunctionalGroup");
      return path;
   }

   private EdiPath newInterchangePath() {
      EdiPath path = new EdiPath();
      path.addPart("/Interchange");
      return path;
   }
}
