package kd.epm.eb.formplugin.reportscheme.command;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;

/**
 * A report-by-scheme page as the product's would be: its save button runs the SaveCommand, which calls back with
 * btn_save; the report's cells (custom parameter "cells": members and value) are then saved to model 1's dataset 5.
 */
public class ReportBySchemeTestPlugin extends AbstractFormPlugin implements IReportBySchemePlugin {

    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    /** The page remembers the report process and the scheme assignment it was opened on */
    @Override
    public void afterCreateNewData(EventObject e) {
        for (String key : new String[]{"curReportProcessId", "current_processid"}) {
            Object value = getView().getFormShowParameter().getCustomParam(key);
            getPageCache().put(key, value == null ? null : value.toString());
        }
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        if (!"btn_save".equals(e.getItemKey())) {
            return;
        }
        if (!(e.getSource() instanceof ReportBySchemeCommand)) {
            new SaveCommand().execute(this);
            return;
        }
        List<BGCell> cells = new ArrayList<>();
        for (Object o : JSON.parseArray((String) getView().getFormShowParameter().getCustomParam("cells"))) {
            JSONObject row = (JSONObject) o;
            Map<String, String> members = new HashMap<>();
            row.forEach((k, v) -> {
                if (!"value".equals(k)) {
                    members.put(k, v.toString());
                }
            });
            cells.add(new BGCell(members, row.getBigDecimal("value")));
        }
        ShrekOlapServiceHelper.saveData(1L, 5L, cells);
        getView().showSuccessNotification("saved " + cells.size());
    }
}
