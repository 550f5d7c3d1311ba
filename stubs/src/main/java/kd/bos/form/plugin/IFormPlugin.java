// Stand-in for the Cosmic platform's kd.bos.form.plugin.IFormPlugin: a form plug-in, the events the view fires at it
// (empty by default) in the order the platform fires them.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;

public interface IFormPlugin extends ClickListener {

    void setView(IFormView view);

    IFormView getView();

    default void initialize() {
    }

    default void registerListener(EventObject e) {
    }

    default void preOpenForm(PreOpenFormEventArgs e) {
    }

    default void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
    }

    default void getEntityType(GetEntityTypeEventArgs e) {
    }

    default void createNewData(BizDataEventArgs e) {
    }

    default void afterCreateNewData(EventObject e) {
    }

    default void loadData(LoadDataEventArgs e) {
    }

    default void afterLoadData(EventObject e) {
    }

    default void beforeBindData(EventObject e) {
    }

    default void afterBindData(EventObject e) {
    }

    default void onGetControl(OnGetControlArgs e) {
    }

    default void beforePropertyChanged(PropertyChangedArgs e) {
    }

    default void propertyChanged(PropertyChangedArgs e) {
    }

    default void afterAddRow(AfterAddRowEventArgs e) {
    }

    default void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    default void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
    }

    default void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
    }

    default void beforeDoOperation(BeforeDoOperationEventArgs e) {
    }

    default void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    default void beforeItemClick(BeforeItemClickEvent e) {
    }

    default void itemClick(ItemClickEvent e) {
    }

    default void customEvent(CustomEventArgs e) {
    }

    default void confirmCallBack(MessageBoxClosedEvent e) {
    }

    default void closedCallBack(ClosedCallBackEvent e) {
    }

    default void beforeClosed(BeforeClosedEvent e) {
    }

    default void pageRelease(EventObject e) {
    }

    default void destory() {
    }
}
