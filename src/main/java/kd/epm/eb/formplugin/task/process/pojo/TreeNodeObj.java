/*
 * Tree node for task-process data that keeps a parent link, a lazily created child list, per-node
 * status counters, dates and sort fields. Children are attached through addChildNode, which also
 * sets the back-link. iterate walks the subtree depth first so callers can visit or total every
 * node, and getAllCount adds six of the counters.
 */
package kd.epm.eb.formplugin.task.process.pojo;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

public class TreeNodeObj extends TreeNode {
    private TreeNodeObj parentNode;
    private List<TreeNodeObj> childNodes;
    private int submitted;
    private int notStart;
    private int starting;
    private int audited;
    private int overdue;
    private int readOnly;
    private int inComplete;

    private Date beginDate;
    private Date endDate;
    private boolean unableTask;
    private Long extraId;
    private Object sortObj;
    private int level;
    private int desq;

    private Long fid;
    private String fname;

    public Long getFid() {
        return fid;
    }

    public void setFid(Long fid) {
        this.fid = fid;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public int getDesq() {
        return desq;
    }

    public void setDesq(int desq) {
        this.desq = desq;
    }

    public Object getSortObj() {
        return sortObj;
    }

    public void setSortObj(Object sortObj) {
        this.sortObj = sortObj;
    }

    /**
     * Leaves fid and fname null; callers fill them through the setters.
     */
    public TreeNodeObj(){}

    public TreeNodeObj(String name, Long id) {
        fid = id;
        fname = name;
    }

    @Override
    public void addChildNode(TreeNode childNode) {
        if (childNode != null){
            TreeNodeObj child = (TreeNodeObj) childNode;
            if (this.childNodes == null){
                this.childNodes = new LinkedList<>();
            }
            this.childNodes.add(child);
            child.parentNode = this;
        }

    }

    public TreeNodeObj getParentNode() {
        return parentNode;
    }

    public void setParentNode(TreeNodeObj parentNode) {
        this.parentNode = parentNode;
    }

    public List<TreeNodeObj> getChildNodes() {
        return childNodes;
    }

    /**
     * Replaces the list as given; unlike addChildNode, it does not set parentNode on the children.
     */
    public void setChildNodes(List<TreeNodeObj> childNodes) {
        this.childNodes = childNodes;
    }


    public int getSubmitted() {
        return submitted;
    }

    public void setSubmitted(int submitted) {
        this.submitted = submitted;
    }

    public int getNotStart() {
        return notStart;
    }

    public void setNotStart(int notStart) {
        this.notStart = notStart;
    }

    public int getStarting() {
        return starting;
    }

    public void setStarting(int starting) {
        this.starting = starting;
    }

    public int getAudited() {
        return audited;
    }

    public void setAudited(int audited) {
        this.audited = audited;
    }

    public int getOverdue() {
        return overdue;
    }

    public void setOverdue(int overdue) {
        this.overdue = overdue;
    }

    public int getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(int readOnly) {
        this.readOnly = readOnly;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean isUnableTask() {
        return unableTask;
    }

    public void setUnableTask(boolean unableTask) {
        this.unableTask = unableTask;
    }

    public Long getExtraId() {
        return extraId;
    }

    public void setExtraId(Long extraId) {
        this.extraId = extraId;
    }

    /**
     * Pre-order walk: the callback sees this node before any child, and sees children in list
     * order, recursing to any depth. A node with no children only visits itself.
     */
    public void iterate(Consumer<TreeNodeObj> callback){
        callback.accept(this);
        if (hasChild()){
            for (TreeNodeObj child : getChildNodes()){
                child.iterate(callback);
            }
        }
    }

    @Override
    public boolean hasChild(){
        return (this.childNodes != null) && (this.childNodes.size() > 0);
    }

    public int getInComplete() {
        return inComplete;
    }

    public void setInComplete(int inComplete) {
        this.inComplete = inComplete;
    }

    /**
     * Sums notStart, starting, submitted, inComplete, audited and readOnly; overdue is not
     * included. For example, 2 not started, 1 starting and 3 audited give 6.
     */
    public int getAllCount() {
        return (this.notStart + this.starting + this.submitted + this.inComplete + this.audited + this.readOnly);
    }
}
