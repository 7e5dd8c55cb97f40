package com.ixdalio.rx.network.callback;

import com.ixdalio.rx.network.BaseModel;
import com.ixdalio.rx.network.BaseResp;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Passes a parsed body with status 0 to onResponse; an HTTP error, a missing body, a non-zero
 * status or a failed call goes to onFailure with its code and description.
 */
public abstract class RxCallback<T> implements Callback<T> {

    public abstract void onResponse(T model);

    public abstract void onFailure(int code, String desc);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        T body = response.body();
        if (!response.isSuccessful() || body == null) {
            onFailure(response.code(), response.message());
        } else if (body instanceof BaseModel && ((BaseModel) body).getStatus() != 0) {
            onFailure(((BaseModel) body).getStatus(), ((BaseModel) body).getMessage());
        } else if (body instanceof BaseResp && ((BaseResp) body).getStatus() != 0) {
            onFailure(((BaseResp) body).getStatus(), ((BaseResp) body).getMessage());
        } else {
            onResponse(body);
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        onFailure(-1, t.getMessage() == null ? t.toString() : t.getMessage());
    }
}
