/*
 * Holds the form type, device and sort selections used to filter a page list, each as a list of
 * plain strings. The no-argument constructor preselects the name of every FormType except KMModel
 * and leaves device and sort null.
 */
package kd.bos.devportal.plugin;

import java.util.Arrays;
import java.util.List;

public class PageFilters {
    private List<String> form;
    private List<String> device;
    private List<String> sort;

    public PageFilters() {
        // Arrays.asList returns a fixed-size list, so adding to or removing from this default list
        // throws UnsupportedOperationException; use setForm to replace it.
        this.form = Arrays.asList(FormType.AllFormModel.name(), FormType.BillFormModel.name(), FormType.BaseFormModel.name(),
                FormType.DynamicFormModel.name(), FormType.PCLayoutModel.name(), FormType.ReportFormModel.name(),
                FormType.ParameterModel.name(), FormType.MobileFormModel.name(),
                FormType.MobileBillFormModel.name(), FormType.OthersModel.name());
    }

    /**
     * The given lists are stored as they are, so later changes made by the caller show through the
     * getters.
     */
    public PageFilters(List<String> form, List<String> device, List<String> sort) {
        super();
        this.form = form;
        this.device = device;
        this.sort = sort;
    }

    public List<String> getForm() {
        return form;
    }

    public void setForm(List<String> form) {
        this.form = form;
    }

    public List<String> getDevice() {
        return device;
    }

    public void setDevice(List<String> device) {
        this.device = device;
    }

    public List<String> getSort() {
        return sort;
    }

    public void setSort(List<String> sort) {
        this.sort = sort;
    }

    enum FormType {
        AllFormModel,
        BillFormModel,
        BaseFormModel,
        DynamicFormModel,
        PCLayoutModel,
        ReportFormModel,
        ParameterModel,
        MobileFormModel,
        MobileBillFormModel,
        OthersModel,
        KMModel
    }

    enum Device {
        all,
        web,
        phone
    }

    enum Sort {
        number,
        name,
        modifydate
    }
}
