package com.ixdalio.rx.network.course;

import com.ixdalio.rx.network.BaseModel;

import java.util.List;

/**
 * Reply holding a list of course categories. ListModel declares no fields of its own.
 */
public class CourseCategoryModel extends BaseModel {
    private List<ListModel> list;

    public List<ListModel> getList() {
        return list;
    }

    public static class ListModel {
    }
}
