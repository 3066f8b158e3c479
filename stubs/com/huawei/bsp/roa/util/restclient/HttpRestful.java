// Stand-in for the ROA framework's REST client: Restful over HTTP (java.net.http), base address + path.
package com.huawei.bsp.roa.util.restclient;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class HttpRestful implements Restful {

    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private final String baseUrl;

    public HttpRestful(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    @Override
    public void asyncPut(String path, RestfulParametes params, RestfulAsyncCallback callback) {
        String body = params.getRawData() == null ? "" : params.getRawData();
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(baseUrl + path))
            .PUT(HttpRequest.BodyPublishers.ofString(body));
        params.getHeaders().forEach(request::header);
        client.sendAsync(request.build(), HttpResponse.BodyHandlers.ofString()).whenComplete((rsp, ex) -> {
            if (ex != null) {
                callback.handleExcepion(ex);
            } else {
                callback.callback(new RestfulResponse(rsp.statusCode(), rsp.body()));
            }
        });
    }
}
