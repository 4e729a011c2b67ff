/*
 * Limits the app detail bill list to the pages belonging to one business app, whose id arrives as
 * the appid show parameter.
 */
package kd.bos.devportal.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应用管理-应用详情列表插件
 */
public class PageInDetailListPlugin extends AbstractListPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter para = getView().getFormShowParameter();
        String bizAppId = para.getCustomParam("appid");
        List<String> formIds = new ArrayList<>(10);
        // Collects the id of every bos_formmeta row whose bizappid equals appid; for example, an
        // app that owns three forms yields three ids.
        DataSet pageIdDataSet = QueryServiceHelper.queryDataSet("PageInDetailListPlugin_formId", "bos_formmeta", "id",
                new QFilter[]{new QFilter("bizappid", "=", bizAppId)}, null);
        // try-with-resources closes the data set even if reading a row throws.
        try(DataSet ignored = pageIdDataSet) {
            while (pageIdDataSet.hasNext()) {
                Row idRow = pageIdDataSet.next();
                formIds.add(idRow.getString("id"));
            }
        }
        // Matches only the list rows whose id is one of the collected form ids.
        QFilter qFilter = new QFilter("id", "in", formIds);
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(qFilter);
        // 获取Bill List控件。
        BillList billList = this.getControl("billlistap");
        // 构造过滤参数对象。
        ListFilterParameter queryFilterParameter = new ListFilterParameter();
        // Setting this parameter on the billlistap control confines the list to exactly those
        // forms.
        queryFilterParameter.setQFilters(qFilters);
        // 将过滤参数设置到列表中。
        billList.setQueryFilterParameter(queryFilterParameter);
    }

}
